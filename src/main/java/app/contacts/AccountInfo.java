package app.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privino.optimizer.R;

/**
 * A contacts account: name, type, the label shown for it and its contact count.
 */
public class AccountInfo implements Parcelable
{
  public String accountName;
  public String accountType;
  public String label;
  public String id;
  public int count = 0;
  /**
   * The account has contacts but is not writable, so it cannot be chosen.
   */
  public boolean selected;

  /**
   * Without an explicit id, a named account gets the id "name:type", e.g. name "a" and type "b"
   * give "a:b". With neither id nor name set, the result is null.
   */
  public String getId()
  {
    if (id == null && accountName != null)
      return accountName + ":" + accountType;
    else
      return id;
  }

  public boolean matchesName(String name)
  {
    // This is a null-safe comparison, so two nulls count as equal.
    return this.accountName == null ? name == null : this.accountName.equals(name);
  }

  boolean typeEquals(String type)
  {
    return this.accountType == null ? type == null : this.accountType.equals(type);
  }

  public boolean matches(String name, String type)
  {
    return matchesName(name) && typeEquals(type);
  }

  public String getLabel()
  {
    // An empty label is treated like a missing one. An account with no name is shown as phone
    // memory.
    if (label != null && label.length() > 0)
      return label;
    if (accountName == null)
      return Helper.getString(R.string.opt_text_phonememory);
    return accountName + " (" + accountType + ")";
  }

  public String getShortLabel(Context context)
  {
    if (label != null && label.length() > 0)
    {
      // The label is cut before the first "(", so "Work (x)" gives "Work " with the trailing space
      // kept.
      if (label.contains("("))
        return label.substring(0, label.indexOf("("));
      return label;
    }
    if (accountName == null)
      return context.getString(R.string.opt_text_phonememory);
    return accountName;
  }

  /**
   * The short label, and the account name when the label does not show it already (else "").
   */
  public String[] getDisplayPair(Context context)
  {
    String shortLabel = getShortLabel(context);
    if (accountName == null || shortLabel.equals(accountName))
      return new String[] { shortLabel, "" };
    return new String[] { shortLabel, accountName };
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order must match the read order in AccountInfo(Parcel).
    dest.writeString(accountName);
    dest.writeString(accountType);
    dest.writeString(label);
    dest.writeString(id);
    dest.writeInt(count);
  }

  public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>()
  {
    @Override
    public AccountInfo createFromParcel(Parcel in)
    {
      return new AccountInfo(in);
    }

    @Override
    public AccountInfo[] newArray(int size)
    {
      return new AccountInfo[size];
    }
  };
  
  public AccountInfo()
  {
  }

  public AccountInfo(Parcel src)
  {
    accountName = src.readString();
    accountType = src.readString();
    label = src.readString();
    id = src.readString();
    count = src.readInt();
  }
}
