package ru.galsatra.nsp.android.feature.calls;

public final class R {
  private R() {}
}
