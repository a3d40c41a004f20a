package com.elmevel.ai.mediasources;

import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;

import java.util.Collections;
import java.util.List;

/**
 * SMB/CIFS network shares for the launcher.
 * Enabled only when the device has Capability.SMB; listing is not
 * implemented yet.
 */
public final class SmbSource implements MediaSource {
  @Override public String id() { return "smb"; }
  /**
   * Checked on every call, so isEnabled() follows the current capability state. list() stays empty
   * either way.
   */
  @Override public boolean isEnabled() {
    return CapabilityManager.get().can(Capability.SMB);
  }
  @Override public List<Entry> list(String path) {
    return Collections.emptyList();
  }
}
