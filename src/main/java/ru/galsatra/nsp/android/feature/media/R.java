package ru.galsatra.nsp.android.feature.media;

public final class R {
  private R() {}
}
