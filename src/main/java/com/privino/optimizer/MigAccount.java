package com.privino.optimizer;

import android.os.Parcel;
import android.os.Parcelable;

public class MigAccount implements Parcelable
{
  public String name;
  public String type;
  public String label;
  public String id;
  public int count = 0;

  /**
   * Without an explicit id, a named account gets the id "name:type", e.g. name "a" and type "b"
   * give "a:b". With neither id nor name set, the result is null.
   */
  public String getId()
  {
    if (id == null && name != null)
      return name + ":" + type;
    else
      return id;
  }

  public boolean nameEquals(String name)
  {
    // This is a null-safe comparison, so two nulls count as equal.
    return this.name == null ? name == null : this.name.equals(name);
  }

  boolean typeEquals(String type)
  {
    return this.type == null ? type == null : this.type.equals(type);
  }

  public boolean equals(String name, String type)
  {
    return nameEquals(name) && typeEquals(type);
  }

  public String getLabel()
  {
    // An empty label is treated like a missing one. An account with no name is shown as phone
    // memory.
    if (label != null && label.length() > 0)
      return label;
    if (name == null)
      return Resources.getString(R.string.opt_text_phonememory);
    return name + " (" + type + ")";
  }

  public String getLabelShort()
  {
    if (label != null && label.length() > 0)
    {
      // The label is cut before the first "(", so "Work (x)" gives "Work " with the trailing space
      // kept.
      if (label.contains("("))
        return label.substring(0, label.indexOf("("));
      return label;
    }
    if (name == null)
      return Resources.getString(R.string.opt_text_phonememory);
    return name;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order must match the read order in MigAccount(Parcel).
    dest.writeString(name);
    dest.writeString(type);
    dest.writeString(label);
    dest.writeString(id);
    dest.writeInt(count);
  }

  public static final Parcelable.Creator<MigAccount> CREATOR = new Parcelable.Creator<MigAccount>()
  {
    @Override
    public MigAccount createFromParcel(Parcel in)
    {
      return new MigAccount(in);
    }

    @Override
    public MigAccount[] newArray(int size)
    {
      return new MigAccount[size];
    }
  };
  
  public MigAccount()
  {
  }

  public MigAccount(Parcel src)
  {
    name = src.readString();
    type = src.readString();
    label = src.readString();
    id = src.readString();
    count = src.readInt();
  }
}
