/*
 * Supplies Glide with request headers for gallery images: Glide's default headers plus an
 * authorization header and an app header, read afresh on every call. One shared instance is handed
 * out, as the object holds no state.
 */
package de.welrilin.dpamobil.gallery;

import com.bumptech.glide.load.model.Headers;

import de.welrilin.dpamobil.DPAMobileApplication;
import de.welrilin.dpamobil.credentials.ApplicationCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for @link GlideUrl creation incl. Auth header.
 */
public class GalleryHeaders implements Headers {

  private GalleryHeaders() {
    // suppress
  }

  private static final GalleryHeaders INSTANCE = new GalleryHeaders();

  public static GalleryHeaders getInstance() {
    return INSTANCE;
  }

  @Override
  public Map<String, String> getHeaders() {

    // The defaults are copied into a new map so adding entries leaves Glide's shared default map
    // unchanged.
    final Map<String, String> headers = new HashMap<>(Headers.DEFAULT.getHeaders());
    ApplicationCredentials applicationCredentials = ApplicationCredentials.getDefaultInstance();

    headers.put(applicationCredentials.getAuthHeaderField(), applicationCredentials.getAuthHeaderValue());
    headers.put(DPAMobileApplication.X_DNL_APP_HEADER, DPAMobileApplication.getInstance().getXDNLApp());

    return headers;
  }
}
