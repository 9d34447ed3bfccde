package com.elsalix.prayer;

/** Accepts only a one-second clock adjustment before or a bounded five-minute catch-up after fire. */
public final class AlarmDeliveryPolicy {
  private AlarmDeliveryPolicy() {}

  /**
   * With scheduled = 1_000_000, any now from 999_000 to 1_300_000 inclusive passes. A scheduled
   * value of 0 or less never passes.
   */
  public static boolean mayPlay(boolean enabled, boolean intentMatches, long scheduled, long now) {
    long lateMillis = 300_000L;
    long earlyMillis = 1_000L;
    return enabled && intentMatches && scheduled > 0
      && now >= scheduled - earlyMillis
      && now - scheduled <= lateMillis;
  }
}
