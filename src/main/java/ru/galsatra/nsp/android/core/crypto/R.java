package ru.galsatra.nsp.android.core.crypto;

public final class R {
  private R() {}
}
