/*
 * Holds the JSON field names as string constants, so code that builds or reads client messages
 * shares one spelling for each key. The class has only public static final String fields. Each is
 * a compile-time constant, so classes that use one get the literal inlined when they are compiled,
 * and changing a value needs those classes recompiled.
 */
package com.cyrelio.sdk;

/**
 * JSON lookups match keys case-sensitively, so each value must be kept exactly as written. The
 * styles differ between fields, for example "cardAddress" and "factory_id".
 */
public class JSONKeys$Client {
    public static final String CATCH = "catch";
    public static final String CARDADDRESS = "cardAddress";
    public static final String ROLE = "role";
    public static final String NAME = "name";
    public static final String SEXCODE = "sexCode";
    public static final String NATIONCODE = "nationCode";
    public static final String BIRTHDAY = "birthday";
    public static final String ADDRESS = "address";
    public static final String CARDNUM = "cardNum";
    public static final String NATION = "nation";
    public static final String ETHNICITY = "ethnicity";
    public static final String SEX = "sex";
    public static final String PASSNUM = "passNum";
    public static final String AUTHORITY = "authority";
    public static final String EFFECTDATE = "effectDate";
    public static final String EXPIREDATE = "expireDate";
    public static final String ENCRYPTSIGN = "encryptSign";
    /**
     * Code refers to this key by the constant name as spelled here, while the JSON text it reads
     * or writes is "englishName".
     */
    public static final String ENGLISTHNAME = "englishName";
    public static final String TRANSNUM = "transNum";
    public static final String NFCSIGNATURE = "nfcSignature";
    public static final String IMAGEBASE64 = "imageBase64";
    public static final String PICTUREINFO = "pictureInfo";
    public static final String SOFTVERSION = "softwareVersion";
    public static final String CONTENTSIGN = "contentSign";
    public static final String PHOTOSIGN = "photoSign";
    /**
     * This key uses snake case, unlike most keys here, so a lookup for "factoryId" would not find
     * it.
     */
    public static final String FACTORYID = "factory_id";
    /**
     * This value starts with a capital letter and has an underscore, so "device_id" or "deviceId"
     * would not match it.
     */
    public static final String DEVICEID = "Device_id";
    public static final String SAMVID = "samvID";
    /**
     * This is another snake-case key, and its spelling must match exactly.
     */
    public static final String CAIJIKEY = "caiji_key";
    public static final String USERNAME = "userName";
    public static final String READUUID = "readUUID";
    public static final String TIMESTAMP = "timestamp";
    public static final String READRESULT = "readResult";
    public static final String READERMAC = "readerMac";
    public static final String CONTROL = "control";
    public static final String CMD = "cmd";
    public static final String PWD = "pwd";
    public static final String CONTENTINFO = "contentInfo";
    public static final String RESULTCODE = "resultCode";
    public static final String TIMETAG = "timeTag";
    public static final String SIGNCOUNT = "signCount";
    public static final String PHOTOSIGNFIELDS = "photoSignFields";
    public static final String CONTENTSIGNFIELDS = "contentSignFields";
    public static final String SESSIONTOKEN = "sessionToken";
    public static final String CLIENTTOKEN = "clientToken";
    public static final String DEVICETOKEN = "deviceToken";
    public static final String READERTYPE = "readerType";
    public static final String READ_LOG = "read_log";
    public static final String DELAY = "delay";
    public static final String UUID = "uuid";
    public static final String PARSE = "parse";
    public static final String PROCID = "procId";
    public static final String DATA = "data";
    public static final String TYPE = "type";
    public static final String READERID = "readerId";
    public static final String RESULT = "result";
    public static final String MSG = "msg";
    /**
     * The constant name is spelled as shown, while the key text is "cardName".
     */
    public static final String CRADNAME = "cardName";
    public static final String FROM = "from";
    public static final String TO = "to";
    /**
     * JSON treats "birth" and the "birthday" key above as unrelated fields, so reading one never
     * returns the other.
     */
    public static final String BIRTH = "birth";
    public static final String DEVICEMAC = "deviceMac";
    public static final String CARDTYPE = "cardType";
    public static final String PERIOD = "period";
    /**
     * "parsed" and "parse" are separate keys, and swapping the two constants reads or writes a
     * different field.
     */
    public static final String PARSED = "parsed";
    public static final String DN = "dn";
    public static final String READERVERSION = "readerVersion";
}
