package com.service.common.security;

/** The same screen base as SecureActivity, under the name one part of MainActivity extends. */
public class SecurityActivity extends SecureActivity {
}
