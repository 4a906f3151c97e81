package com.lanreLio.Qihoo;

public final class R {}
