package ru.galsatra.nsp.android.feature.settings;

public final class R {
  private R() {}
}
