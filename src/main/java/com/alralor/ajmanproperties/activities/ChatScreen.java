package com.alralor.ajmanproperties.activities;

public class ChatScreen extends BaseAcitivity {
}
