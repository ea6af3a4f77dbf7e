/*
 * Wraps an Image so it can travel in an Intent as a Parcelable. writeToParcel flattens the image
 * into its URL, base URL, the JSON description as text, a main flag and three strings. The Parcel
 * constructor, reached through CREATOR, reads them back in the same order and rebuilds the Image
 * with its description.
 */
package de.welrilin.dpamobil.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import de.welrilin.domain.json.JSONMediaGroupContentDescription;
import de.welrilin.domain.loadable.Image;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds parcelable image model data.
 */
public class ParcelableImageModel implements Parcelable {


  protected static final Logger log = LoggerFactory.getLogger(ParcelableImageModel.class);

  protected Image image;

  public Image getImage() {
    return image;
  }

  public ParcelableImageModel(Parcel in) {

    // Reads must match writeToParcel field for field and in order; reordering either side shifts
    // every later value.
    String url = in.readString();
    String baseUrl = in.readString();
    String json = in.readString();
    // Without JSON the constructor returns early, leaving image null and the remaining fields
    // unread.
    if (json == null) {
      log.error("#error no JSON description present");
      return;
    }
    // The main flag is stored as one byte: 1 means true, and any other value means false.
    boolean isMain = (in.readByte() == 1);
    String description = in.readString();
    String captionHtml = in.readString();
    String title = in.readString();

    try {
      JSONObject jsonObject = new JSONObject(json);
      JSONMediaGroupContentDescription jsonDescription =
          new JSONMediaGroupContentDescription(jsonObject, isMain, description, captionHtml, title);
      image = new Image(url, jsonDescription, baseUrl);
    } catch (JSONException e) {
      // A parse failure also leaves image null.
      log.error("#error parsing #JSON: {}", e.getMessage());
    }
  }

  public ParcelableImageModel(Image image) {
    this.image = image;
  }

  public String getName() {
    return getImage().getJsonDescription().getTitle();
  }

  public String getUrl() {
    return getImage().getUrl().toExternalForm();
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(getImage().getUrlString());

    dest.writeString(getImage().getBaseUrlString());

    dest.writeString(getImage().getJsonDescription().getJsonObject().toString());
    dest.writeByte(getImage().getJsonDescription().isMain() ? (byte) 1 : 0);
    dest.writeString(getImage().getJsonDescription().getDescription());
    dest.writeString(getImage().getJsonDescription().getCaptionHtml());
    dest.writeString(getImage().getJsonDescription().getTitle());
  }

  /**
   * Android looks up this static field to rebuild the models, for example from the list extras
   * read in GalleryMainActivity.
   */
  public static final Parcelable.Creator<ParcelableImageModel> CREATOR
      = new Parcelable.Creator<ParcelableImageModel>() {
    @Override
    public ParcelableImageModel createFromParcel(Parcel in) {
      return new ParcelableImageModel(in);
    }

    @Override
    public ParcelableImageModel[] newArray(int size) {
      return new ParcelableImageModel[size];
    }
  };

}
