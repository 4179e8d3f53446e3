package com.alralor.ajmanproperties.activities;

public class SettingsScreen extends BaseAcitivity {
}
