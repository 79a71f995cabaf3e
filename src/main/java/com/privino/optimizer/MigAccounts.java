package com.privino.optimizer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Vector;

/**
 * Accounts keep their insertion order. Duplicates are not rejected.
 */
public class MigAccounts implements Iterable<MigAccount>, Parcelable
{
  Vector<MigAccount> mAccounts = new Vector<MigAccount>();
  
  public MigAccounts()
  {
  }
  
  public int size()
  {
    return mAccounts.size();
  }
  
  public MigAccount get(int i)
  {
    return mAccounts.get(i);
  }
  
  public void add(String name, String type, int count)
  {
    MigAccount acc = new MigAccount();
    acc.name = name;
    acc.type = type;
    acc.count = count;
    mAccounts.add(acc);
  }
  
  public void add(MigAccount account)
  {
    mAccounts.add(account);
  }
  
  public boolean isEmpty()
  {
    return mAccounts.isEmpty();
  }
  
  public String[] getLabels()
  {
    // Labels come out in the same order as get(i), so an index picked from this array maps back to
    // get(i).
    String[] retval = new String[size()];
    for (int i = 0; i < retval.length; i ++)
      retval[i] = mAccounts.get(i).getLabel();
    return retval;
  }
  
  public MigAccount getAccount(String id)
  {
    // The first match wins. Matching uses getId(), so an account without an explicit id is found
    // by "name:type", and a null id matches an account whose getId() is null.
    for (MigAccount e : mAccounts)
    {
      String eid = e.getId();
      if (eid == null ? id == null : eid.equals(id))
        return e;
    }
    return null;
  }

  @Override
  public Iterator<MigAccount> iterator()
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
    dest.writeList(mAccounts);
  }
  
  MigAccounts(Parcel src)
  {
    // Elements are appended to mAccounts and resolved with MigAccount's class loader.
    src.readList(mAccounts, MigAccount.class.getClassLoader());
  }
  
  public static final Parcelable.Creator<MigAccounts> CREATOR = new Parcelable.Creator<MigAccounts>()
  {
    @Override
    public MigAccounts createFromParcel(Parcel in)
    {
      return new MigAccounts(in);
    }
    
    @Override
    public MigAccounts[] newArray(int size)
    {
      return new MigAccounts[size];
    }
  };
}
