package com.alralor.ajmanproperties.activities;

public class PackagesListActivity extends BaseAcitivity {
}
