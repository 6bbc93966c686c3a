package com.velmerix;

public final class R {
    private R() {
    }
}
