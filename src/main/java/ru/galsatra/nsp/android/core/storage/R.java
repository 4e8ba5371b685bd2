package ru.galsatra.nsp.android.core.storage;

public final class R {
  private R() {}
}
