/*
 * Exposes the provider's channels as media entries and is always enabled.
 */
package com.elmevel.ai.mediasources;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IChannelDataProvider;

import java.util.ArrayList;
import java.util.List;

/** Live IPTV channels (delegates to the shared provider). */
public final class IptvSource implements MediaSource {
  private final IChannelDataProvider channels;
  public IptvSource(IChannelDataProvider channels) { this.channels = channels; }
  @Override public String id() { return "iptv"; }
  @Override public List<Entry> list(String path) {
    List<Entry> out = new ArrayList<>();
    for (Channel c : channels.getChannels()) {
      out.add(new Entry(c.name, "channel://" + c.id, false));
    }
    return out;
  }
  @Override public boolean isEnabled() { return true; }
}
