package com.alralor.ajmanproperties.activities;

public class AddPropertyScreen extends BaseAcitivity {
}
