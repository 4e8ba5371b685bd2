package ru.galsatra.nsp.android.feature.messages;

public final class R {
  private R() {}
}
