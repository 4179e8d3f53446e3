package com.alralor.ajmanproperties.activities;

public class MyPropertiesListScreen extends BaseAcitivity {
}
