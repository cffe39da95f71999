package com.telvator.IronSource;

public final class R {
}
