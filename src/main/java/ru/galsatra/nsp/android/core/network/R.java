package ru.galsatra.nsp.android.core.network;

public final class R {
  private R() {}
}
