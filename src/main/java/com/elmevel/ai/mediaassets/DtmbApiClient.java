package com.elmevel.ai.mediaassets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Client for the DTMB-API poster service.
 * Network loads are done by AssetLoader; this class only resolves URLs from titles.
 */
public final class DtmbApiClient {

  private String baseUrl;

  public DtmbApiClient(String baseUrl){ this.baseUrl = baseUrl; }

  public void setBaseUrl(String base){ this.baseUrl = base; }

  /** Resolve a poster URL for a title, or null without base url or title. */
  public String resolvePosterUrl(String title){
    if (baseUrl == null || baseUrl.isEmpty() || title == null) return null;
    String q;
    try {
      // URLEncoder turns spaces into '+', so "Star Wars" becomes "Star+Wars". The fallback keeps
      // that form.
      q = URLEncoder.encode(title, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      q = title.replace(' ', '+');
    }
    // Trailing slashes are stripped so the path has a single '/'. For example, "x//" becomes
    // "x/poster?title=".
    return baseUrl.replaceAll("/+$", "") + "/poster?title=" + q;
  }
}
