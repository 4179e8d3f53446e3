package com.alralor.ajmanproperties.activities;

public class CreateAgentScreen extends BaseAcitivity {
}
