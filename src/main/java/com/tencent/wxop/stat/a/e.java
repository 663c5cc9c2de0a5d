/*
 * Base for statistics events that writes the fields every event shares into a JSONObject. The
 * constructor snapshots context, time, session id, app key, channel, version and custom user id. A
 * non-null StatSpecifyReportedInfo replaces key, channel and version where k.c accepts its values.
 * Subclasses name their kind through a() and add their own fields in a(JSONObject), which
 * b(JSONObject) calls after the shared fields; g() turns the result into a string.
 */
package com.tencent.wxop.stat.a;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatSpecifyReportedInfo;
import com.tencent.wxop.stat.au;
import com.tencent.wxop.stat.common.q;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class e
{
  protected static String j;
  protected String b = null;
  protected com.tencent.wxop.stat.common.a_2 e = null;
  protected String g = null;
  protected String h_2 = null;
  protected String i = null;
  protected boolean k_2 = false;
  private StatSpecifyReportedInfo a = null;
  protected Context l;
  protected long c;
  protected int d;
  protected int f_3;

  /**
   * Package-private, so subclasses must live in this package.
   */
  e(Context context, int sessionId, StatSpecifyReportedInfo reportedInfo)
  {
    this.l = context;
    // Stored in whole seconds, so 12345678 ms becomes 12345.
    this.c = (System.currentTimeMillis() / 1000L);
    this.d = sessionId;
    this.h_2 = StatConfig.getInstallChannel(context);
    this.i = com.tencent.wxop.stat.common.k.j(context);
    this.b = StatConfig.getAppKey(context);
    if (reportedInfo != null)
    {
      this.a = reportedInfo;
      if (com.tencent.wxop.stat.common.k.c(reportedInfo.getAppKey()))
        this.b = reportedInfo.getAppKey();
      if (com.tencent.wxop.stat.common.k.c(reportedInfo.getInstallChannel()))
        this.h_2 = reportedInfo.getInstallChannel();
      if (com.tencent.wxop.stat.common.k.c(reportedInfo.getVersion()))
        this.i = reportedInfo.getVersion();
      this.k_2 = reportedInfo.isImportant();
    }
    this.g = StatConfig.getCustomUserId(context);
    this.e = au.a(context).b(context);
    // NETWORK_DETECTOR events store the negated a() value of that kind instead of k.s(context).
    this.f_3 = (a() != f.NETWORK_DETECTOR) ? com.tencent.wxop.stat.common.k.s(context).intValue() : -f.NETWORK_DETECTOR.a();
    // The static j is shared by all instances. It is reloaded from getLocalMidOnly only when h.b
    // rejects the current value, and it is set to "0" when k.c rejects the loaded value.
    if ((!com.tencent.a.a.a.a.h.b(j)) && (!com.tencent.wxop.stat.common.k.c(j = StatConfig.getLocalMidOnly(context))))
      j = "0";
  }

  public abstract boolean a(JSONObject paramJSONObject)
    throws JSONException;

  public abstract f a();

  public Context e()
  {
    return this.l;
  }

  public long c()
  {
    return this.c;
  }

  public StatSpecifyReportedInfo d()
  {
    return this.a;
  }

  public boolean f()
  {
    return this.k_2;
  }

  public boolean b(JSONObject paramJSONObject)
  {
    try
    {
      q.a(paramJSONObject, "ky", this.b);
      paramJSONObject.put("et", a().a());
      if (this.e != null)
      {
        paramJSONObject.put("ui", this.e.b());
        q.a(paramJSONObject, "mc", this.e.c());
        int userType = this.e.d();
        paramJSONObject.put("ut", userType);
        if ((userType == 0) && (com.tencent.wxop.stat.common.k.w(this.l) == 1))
          paramJSONObject.put("ia", 1);
      }
      q.a(paramJSONObject, "cui", this.g);
      // SESSION_ENV events omit the version and channel fields.
      if (a() != f.SESSION_ENV)
      {
        q.a(paramJSONObject, "av", this.i);
        q.a(paramJSONObject, "ch", this.h_2);
      }
      if (this.k_2)
        paramJSONObject.put("impt", 1);
      q.a(paramJSONObject, "mid", j);
      paramJSONObject.put("idx", this.f_3);
      paramJSONObject.put("si", this.d);
      paramJSONObject.put("ts", this.c);
      paramJSONObject.put("dts", com.tencent.wxop.stat.common.k.a(this.l, false));
      return a(paramJSONObject);
    }
    catch (Throwable localThrowable)
    {
      // Any failure, including one inside the subclass's a(JSONObject), returns false and leaves
      // fields already written in the object.
      return false;
    }
  }

  public String g()
  {
    try
    {
      JSONObject localJSONObject = new JSONObject();
      // The result of b is ignored, so a partly filled object is still returned; only a failure
      // here gives the empty string.
      b(localJSONObject);
      return localJSONObject.toString();
    }
    catch (Throwable localThrowable)
    {
      return "";
    }
  }
}
