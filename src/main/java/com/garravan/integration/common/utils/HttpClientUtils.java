package com.garravan.integration.common.utils;

public class HttpClientUtils {
}
