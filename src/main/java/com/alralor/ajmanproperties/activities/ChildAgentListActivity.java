package com.alralor.ajmanproperties.activities;

public class ChildAgentListActivity extends BaseAcitivity {
}
