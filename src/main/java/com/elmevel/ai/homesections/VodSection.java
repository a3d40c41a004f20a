/*
 * Builds a home section whose items come from the provider's channel list passed through
 * LiveSection.filter with "vod". The list is fetched again on every items() call, and the id is
 * always "vod".
 */
package com.elmevel.ai.homesections;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IChannelDataProvider;

import java.util.List;

/** Home section listing the provider's VOD entries. */
public final class VodSection implements Section {
  private final IChannelDataProvider provider;
  private final String title;
  public VodSection(IChannelDataProvider provider, String title) {
    this.provider = provider; this.title = title;
  }
  @Override public String title() { return title; }
  @Override public String id() { return "vod"; }
  @Override public List<Channel> items() {
    return LiveSection.filter(provider.getChannels(), "vod");
  }
}
