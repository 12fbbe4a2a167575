package com.service.common.security;
public class SecurityActivity extends SecureActivity {}
