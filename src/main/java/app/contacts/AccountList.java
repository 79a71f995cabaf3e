/*
 * Keeps an ordered list of AccountInfo entries that callers fill with addAccount or add, look up,
 * sort by label, iterate and pass between components as a Parcelable. Both lookups scan in list
 * order and return the first match, so a later duplicate is never returned.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class AccountList implements Iterable<AccountInfo>, Parcelable
{
  /**
   * List order is insertion order until sort runs; get, getLabels and iteration all follow it.
   */
  Vector<AccountInfo> mAccounts = new Vector<AccountInfo>();
  
  public AccountList()
  {
  }
  
  public int size()
  {
    return mAccounts.size();
  }
  
  public AccountInfo get(int i)
  {
    return mAccounts.get(i);
  }
  
  public void addAccount(String name, String type, int count)
  {
    AccountInfo acc = new AccountInfo();
    acc.accountName = name;
    acc.accountType = type;
    acc.count = count;
    mAccounts.add(acc);
  }
  
  public void add(AccountInfo account)
  {
    mAccounts.add(account);
  }
  
  public boolean isEmpty()
  {
    return mAccounts.isEmpty();
  }
  
  public String[] getLabels()
  {
    String[] retval = new String[size()];
    for (int i = 0; i < retval.length; i ++)
      retval[i] = mAccounts.get(i).getLabel();
    return retval;
  }
  
  /**
   * Matches against getId, which gives "name:type" when no id is set, e.g. "home:local"; a null
   * key matches an entry whose getId is null, one with neither id nor name.
   */
  public AccountInfo findByKey(String id)
  {
    for (AccountInfo e : mAccounts)
    {
      String eid = e.getId();
      if (eid == null ? id == null : eid.equals(id))
        return e;
    }
    return null;
  }

  /**
   * The first account with this name and type (null-safe), or null.
   */
  public AccountInfo findByNameAndType(String name, String type)
  {
    for (AccountInfo e : mAccounts)
    {
      if (e.matches(name, type))
        return e;
    }
    return null;
  }

  /**
   * Sorts the accounts by their labels, ignoring case.
   */
  public void sort()
  {
    // Collections.sort is stable, so accounts with equal labels keep their relative order.
    Collections.sort(mAccounts, (a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
  }

  @Override
  public Iterator<AccountInfo> iterator()
  {
    return mAccounts.iterator();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Each AccountInfo is written through its own writeToParcel, so count and id survive but the
    // selected flag does not.
    dest.writeList(mAccounts);
  }
  
  AccountList(Parcel src)
  {
    // Elements are appended to mAccounts and resolved with AccountInfo's class loader.
    src.readList(mAccounts, AccountInfo.class.getClassLoader());
  }
  
  public static final Parcelable.Creator<AccountList> CREATOR = new Parcelable.Creator<AccountList>()
  {
    @Override
    public AccountList createFromParcel(Parcel in)
    {
      return new AccountList(in);
    }
    
    @Override
    public AccountList[] newArray(int size)
    {
      return new AccountList[size];
    }
  };
}
