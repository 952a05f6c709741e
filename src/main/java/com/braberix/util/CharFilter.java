package com.braberix.util;

public class CharFilter extends StringEncoder {
}
