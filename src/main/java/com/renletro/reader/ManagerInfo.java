/*
 * Serializable holder of connection and device settings built by chaining: each one-argument
 * setter stores its value and returns this, and the same-named no-argument method reads it back.
 * The constructor creates the two server lists and the data map, and nothing reassigns them, so
 * their getters never return null. Servers are kept in insertion order with duplicates dropped,
 * and toString shows the name, or the host when the name is blank.
 */
package com.renletro.reader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerInfo
  implements Serializable
{
  /**
   * Starts at 3; only setConnectMethod changes it, and nothing checks the value.
   */
  private int connectMethod = 3;
  private boolean decryptPhoto = true;
  private String account;
  private Map datas;
  private String deviceSn;
  private String host;
  private String key;
  private String name;
  private String password;
  private int port;
  private List preferServers;
  private List serverList;
  /**
   * These string fields start empty rather than null, so they can be read before any setter runs.
   */
  private String token = "";
  private String redisServer = "";
  private String crmSn = "";
  private String factoryName = "";
  private String hardwareVersion = "";
  private String hardwareModel = "";
  private String productionDate = "";
  private String readerSN = "";
  private String driverVersion = "3.5";
  private String apiVersion = "1.6";
  private Map identity;
  private String appid;
  private boolean authorise = false;
  
  public ManagerInfo()
  {
    this.preferServers = new ArrayList();
    this.serverList = new ArrayList();
    this.datas = new HashMap();
  }
  
  public ManagerInfo accessAccount(String account)
  {
    this.account = account;
    return this;
  }
  
  public String accessAccount()
  {
    return account;
  }
  
  public ManagerInfo accessPassword(String password)
  {
    this.password = password;
    return this;
  }
  
  public String accessPassword()
  {
    return password;
  }
  
  public ManagerInfo apiVersion(String version)
  {
    // Concatenating with the empty string stores a null argument as the text "null" rather than
    // null.
    apiVersion = ("" + version);
    return this;
  }
  
  public String apiVersion()
  {
    return apiVersion;
  }
  
  public ManagerInfo appid(String appid)
  {
    this.appid = appid;
    return this;
  }
  
  public String appid()
  {
    return appid;
  }
  
  public ManagerInfo authorise(boolean authorise)
  {
    this.authorise = authorise;
    return this;
  }
  
  public boolean authorise()
  {
    return authorise;
  }
  
  public int connectMethod()
  {
    return connectMethod;
  }
  
  public ManagerInfo crmSn(String crmSn)
  {
    this.crmSn = crmSn;
    return this;
  }
  
  public String crmSn()
  {
    return crmSn;
  }
  
  public ManagerInfo datas(Map datas)
  {
    // Merges into the existing map instead of replacing it: keys already present are overwritten,
    // others are kept, and a null argument makes HashMap.putAll throw NullPointerException.
    this.datas.putAll(datas);
    return this;
  }
  
  /**
   * Returns the live map, so changes the caller makes show up here.
   */
  public Map datas()
  {
    return datas;
  }
  
  public ManagerInfo deviceSn(String deviceSn)
  {
    this.deviceSn = deviceSn;
    return this;
  }
  
  public String deviceSn()
  {
    return deviceSn;
  }
  
  public ManagerInfo driverVersion(String version)
  {
    driverVersion = ("" + version);
    return this;
  }
  
  public String driverVersion()
  {
    return driverVersion;
  }
  
  public String getFactoryName()
  {
    return this.factoryName;
  }
  
  public String getHardwareModel()
  {
    return this.hardwareModel;
  }
  
  public String getHardwareVersion()
  {
    return this.hardwareVersion;
  }
  
  public String getProductionDate()
  {
    return this.productionDate;
  }
  
  public String getReaderSN()
  {
    return this.readerSN;
  }
  
  public ManagerInfo host(String host)
  {
    this.host = host;
    return this;
  }
  
  public String host()
  {
    return host;
  }
  
  public ManagerInfo identity(Map identity)
  {
    // Stores the caller's map reference as given; null is accepted.
    this.identity = identity;
    return this;
  }
  
  public Map identity()
  {
    return identity;
  }
  
  public ManagerInfo isDecryptPhoto(boolean decryptPhoto)
  {
    this.decryptPhoto = decryptPhoto;
    return this;
  }
  
  public Boolean isDecryptPhoto()
  {
    // Boxes the primitive flag, so the result is never null.
    return Boolean.valueOf(decryptPhoto);
  }
  
  public ManagerInfo key(String key)
  {
    this.key = key;
    return this;
  }
  
  public String key()
  {
    return key;
  }
  
  public ManagerInfo name(String name)
  {
    this.name = name;
    return this;
  }
  
  public String name()
  {
    return name;
  }
  
  public int port()
  {
    return port;
  }
  
  public ManagerInfo port(int port)
  {
    this.port = port;
    return this;
  }
  
  public ManagerInfo preferServer(ReaderServerInfo info)
  {
    // List.contains compares with ReaderServerInfo.equals, so a server equal to one already listed
    // is skipped and the first-added order is kept.
    if (!this.preferServers.contains(info)) {
      this.preferServers.add(info);
    }
    return this;
  }
  
  public ReaderServerInfo preferServer()
  {
    // The first server added is the preferred one; returns null while the list is empty.
    return this.preferServers.size() > 0 ? (ReaderServerInfo)this.preferServers.get(0) : null;
  }
  
  public List preferServers()
  {
    // Returns the internal list; adding through it skips the duplicate check in preferServer.
    return this.preferServers;
  }
  
  public ManagerInfo redisServer(String redisServer)
  {
    this.redisServer = redisServer;
    return this;
  }
  
  public String redisServer()
  {
    return redisServer;
  }
  
  public ManagerInfo setConnectMethod(int connectMethod)
  {
    this.connectMethod = connectMethod;
    return this;
  }
  
  /**
   * The hardware detail setters return void, so unlike the others they cannot be chained.
   */
  public void setFactoryName(String factoryName)
  {
    this.factoryName = factoryName;
  }
  
  public void setHardwareModel(String hardwareModel)
  {
    this.hardwareModel = hardwareModel;
  }
  
  public void setHardwareVersion(String hardwareVersion)
  {
    this.hardwareVersion = hardwareVersion;
  }
  
  public void setProductionDate(String productionDate)
  {
    this.productionDate = productionDate;
  }
  
  public void setReaderSN(String readerSN)
  {
    this.readerSN = readerSN;
  }
  
  public ManagerInfo setServer(ReaderServerInfo server)
  {
    // Same duplicate rule as preferServer, applied to the separate list that theSetServer returns.
    if (!this.serverList.contains(server)) {
      this.serverList.add(server);
    }
    return this;
  }
  
  public List theSetServer()
  {
    return this.serverList;
  }
  
  @Override
  public String toString()
  {
    // A null, empty or whitespace-only name falls back to the host, which may itself be null.
    if ((name == null) || (name.trim().length() == 0)) {
      return host;
    }
    return name;
  }
  
  public ManagerInfo token(String token)
  {
    this.token = token;
    return this;
  }
  
  public String token()
  {
    return token;
  }
}
