package com.alralor.ajmanproperties.activities;

public class SignInActivity extends BaseAcitivity {
}
