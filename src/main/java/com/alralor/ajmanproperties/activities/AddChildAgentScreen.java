package com.alralor.ajmanproperties.activities;

public class AddChildAgentScreen extends BaseAcitivity {
}
