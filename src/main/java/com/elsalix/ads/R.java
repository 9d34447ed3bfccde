package com.elsalix.ads;

public final class R {
  private R() {}
}
