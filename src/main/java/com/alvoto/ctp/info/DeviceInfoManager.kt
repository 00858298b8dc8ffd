/*
 * Collects device, network and SIM identifiers in one pass and packs them into a fixed 264-byte
 * record. Each entry point resets the shared infoStatus to '0' and calls the private getters in a
 * fixed order. It joins their results with "@" after a leading "5", and ORs one bit per empty
 * field into an int status mask. The joined text goes through DataEncoder.encodeString and is
 * copied after an 8-byte header (marker, status character, six timestamp bytes). Callers then
 * either run DataEncoder.encode over the record or use it as it stands. Getters set the shared
 * infoStatus to '3' when they come back empty, so two collections running at once would overwrite
 * each other's status.
 */
package com.alvoto.ctp.info

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A singleton, so infoStatus is one value shared by every caller and every getter for the life of
 * the process.
 */
object DeviceInfoManager {
    /**
     * Each code is a distinct power of two, so ORing several into resultStatus keeps them apart.
     * For example, a missing IP (4) and MAC address (1024) give a mask of 1028, and each field can
     * be tested with a bitwise and.
     */
    const val EXCEPTION_CODE_COLLECT_TIME = 2
    const val EXCEPTION_CODE_DEVICE_ICCID = 16384
    const val EXCEPTION_CODE_DEVICE_IMSI = 8192
    const val EXCEPTION_CODE_DEVICE_NAME = 32
    const val EXCEPTION_CODE_DEVICE_SERIAL = 4096
    const val EXCEPTION_CODE_DEVICE_TYPE = 64
    const val EXCEPTION_CODE_IMEI_1 = 128
    const val EXCEPTION_CODE_IMEI_2 = 256
    const val EXCEPTION_CODE_IP = 4
    const val EXCEPTION_CODE_LOCATION = 8
    const val EXCEPTION_CODE_MAC_ADDRESS = 1024
    const val EXCEPTION_CODE_MEID = 512
    const val EXCEPTION_CODE_OS_VERSION = 16
    const val EXCEPTION_CODE_PHONE_NUMBER = 2048
    const val EXCEPTION_CODE_TERMINAL_TYPE = 1

    /**
     * Written into header byte 1 of the record. Only '0' and '3' are ever stored by this object.
     */
    private var infoStatus = '0';

    /**
     * Builds the record in resultArr through CTP_GetSystemInfoUnAesEncode, writes one more byte,
     * then runs DataEncoder.encode over the array. It returns the status mask (zero or more), -1
     * when the array is too short, or -2 when either string encoding or DataEncoder.encode fails.
     * The array must hold at least 265 bytes because index 264 is written after the 264-byte
     * record.
     */
    @JvmStatic
    fun CTP_GetSystemInfo(context: Context, resultArr: ByteArray): Int {
        if (resultArr.size < 265) {
            Log.e("DeviceInfoManager", "Error:resultArr length < 265 ")
            return -1
        }
        // Both failure codes from the inner call are passed straight back, and DataEncoder.encode
        // is not run on a partly filled array.
        val resultValue = CTP_GetSystemInfoUnAesEncode(context, resultArr)
        if (resultValue == -1) return resultValue
        if (resultValue == -2) return resultValue
        // Index 264 lies just past the record that the inner call copies. Only this path sets it,
        // and it does so before DataEncoder.encode sees the array.
        resultArr[264] = 80
        // An encode result of -1 is reported as -2, the same code the inner call uses for a failed
        // string encoding, so callers cannot tell the two apart.
        if(DataEncoder.encode(resultArr) ==-1){
            Log.e("DeviceInfoManager", "Error:Encode data error !")
            return -2
        }
        // A non-negative mask, for example 0 when every field was collected.
        return  resultValue
    }

    /**
     * Collects every field and writes the unencoded record into the first 264 bytes of resultArr.
     * It returns the status mask, -1 for an array shorter than 264 bytes, or -2 when the joined
     * text cannot be encoded. Bytes past index 263 are left as they were.
     */
    @JvmStatic
    fun CTP_GetSystemInfoUnAesEncode(context: Context, resultArr: ByteArray): Int {
        if (resultArr.size < 264) {
            Log.e("DeviceInfoManager", "Error:resultArr length < 264 ")
            return -1
        }

        //拼装上传字段格式
        val resultInfo = StringBuilder()
        // The text begins "5" and each of the 14 appendInfo calls adds "@" plus a value. A full
        // result therefore reads "5@time@ip@location@...@iccid", and an empty field shows as "@@".
        resultInfo.append("5")

        // resultStatus gathers the per-field exception bits. infoStatus is reset here so a '3'
        // left by an earlier collection does not carry into this record.
        var resultStatus = 0
        setInfoStatus('0')
        // One Calendar instant feeds both the text timestamp and header bytes 2 to 7, so the two
        // always describe the same moment.
        val mCalendar = Calendar.getInstance()
        val date: Date = mCalendar.getTime()

        //时间戳
        val collectTime = formatDate(date)
        // formatDate returns "" only when it caught an exception. That sets
        // EXCEPTION_CODE_COLLECT_TIME, but formatDate itself never touches infoStatus.
        appendInfo(resultInfo, collectTime)
        //编码 错误状态值0
        if(collectTime == "") resultStatus = resultStatus or EXCEPTION_CODE_COLLECT_TIME
        //IP
        val ip = getLocalIpAddress(context)
        // An empty IP also results when there is no connected network or the network type is
        // neither cellular nor Wi-Fi.
        appendInfo(resultInfo, ip)
        if(ip == "") resultStatus = resultStatus or EXCEPTION_CODE_IP
        //位置
        val location = getLocation(context)
        appendInfo(resultInfo, location)
        if(location == "") resultStatus = resultStatus or EXCEPTION_CODE_LOCATION
        //系统版本
        val osVersion = getOsVersion()
        appendInfo(resultInfo, osVersion)
        if(osVersion == "") resultStatus = resultStatus or EXCEPTION_CODE_OS_VERSION
        //设备名
        val deviceName = getDeviceName()
        appendInfo(resultInfo, deviceName)
        if(deviceName == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_NAME
        //构建类型
        val deviceType = getDeviceType()
        appendInfo(resultInfo, deviceType)
        if(deviceType == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_TYPE
        //imei1
        val imei1 = getImei1(context)
        //imei2
        val imei2 = getImei2(context)
        // Both IMEIs are read before either is appended, and they are appended in slot order: slot
        // 0 first, then slot 1.
        appendInfo(resultInfo, imei1)
        appendInfo(resultInfo, imei2)
        if(imei1 == "") resultStatus = resultStatus or EXCEPTION_CODE_IMEI_1
        if(imei2 == "") resultStatus = resultStatus or EXCEPTION_CODE_IMEI_2
        //meid
        val meid = getMeid(context)
        appendInfo(resultInfo, meid)
        if(meid == "") resultStatus = resultStatus or EXCEPTION_CODE_MEID
        //macAddress
        val macAddress = getMacAddress(context)
        appendInfo(resultInfo, macAddress)
        if(macAddress == "") resultStatus = resultStatus or EXCEPTION_CODE_MAC_ADDRESS
        //phoneNumber
        val phoneNumber = getPhoneNumber(context)
        appendInfo(resultInfo, phoneNumber)
        if(phoneNumber == "") resultStatus = resultStatus or EXCEPTION_CODE_PHONE_NUMBER
        //deviceSerial
        val deviceSerial = getDeviceSerial(context)
        appendInfo(resultInfo, deviceSerial)
        if(deviceSerial == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_SERIAL
        //imsi
        val imsi = getImsi(context)
        appendInfo(resultInfo, imsi)
        if(imsi == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_IMSI
        //iccid
        val iccid = getIccid(context)
        appendInfo(resultInfo, iccid)
        if(iccid == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_ICCID

        //画定状态位域
        if (resultStatus != 0) setInfoStatus('3')

        // A null or empty result skips the record entirely and leads to the -2 return below.
        val resultInfoBytes = DataEncoder.encodeString(resultInfo.toString(), DataEncoder.CHARSET_UTF8)

        if (resultInfoBytes != null && resultInfoBytes.isNotEmpty()) {

            // Layout: byte 0 marker, byte 1 status character, bytes 2-7 timestamp, then the
            // encoded text from offset 8. This leaves 256 bytes for text, and any unused tail
            // stays zero.
            val resultData = ByteArray(264)
            mCalendar.setTime(date)
            // Byte 0 is always 1 in records built here.
            resultData[0] = 1
            // Byte 1 holds the character code of infoStatus: '0' while everything was collected,
            // '3' once any field was missing. It is set back to '0' at the start of each
            // collection.
            resultData[1] = infoStatus.code.toByte()
            // 设置时间戳字段
            resultData[2] = (mCalendar.get(Calendar.YEAR) - 2000).toByte()
            // Calendar.MONTH counts from 0, so it is shifted to 1-12. The year is stored as an
            // offset from 2000, so year 2000+n is stored as n. Hour uses the 24-hour field.
            resultData[3] = (mCalendar.get(Calendar.MONTH) + 1).toByte()
            resultData[4] = mCalendar.get(Calendar.DAY_OF_MONTH).toByte()
            resultData[5] = mCalendar.get(Calendar.HOUR_OF_DAY).toByte()
            resultData[6] = mCalendar.get(Calendar.MINUTE).toByte()
            resultData[7] = mCalendar.get(Calendar.SECOND).toByte()

            //拼接字符串到字节数组中
            System.arraycopy(resultInfoBytes, 0, resultData, 8, resultInfoBytes.size)


            // 数据总长度不足264时,其余部分为零
            System.arraycopy(resultData, 0, resultArr, 0, 264)
            // For example, a missing IP and location return 4 or 8 = 12, and byte 1 of the record
            // then reads '3'.
            return resultStatus
        }

        // resultArr is not written on this path.
        Log.e("DeviceInfoManager", "Encode data error !")
        return -2

    }

    /**
     * 获取采集接口版本号
     */
    @JvmStatic
    fun CTP_GetDataCollectApiVersion(): kotlin.String {
        // A fixed string; it does not depend on anything collected.
        return "Acme_pro_1.0_20220302_1539"
    }

    /**
     * 把Date转换成指定格式的字符串
     * @param date
     * @return
     */
    private fun formatDate(date: Date): String {
        // The pattern yields 19 characters such as "yyyy-MM-dd HH:mm:ss" filled with digits,
        // formatted in the device's default time zone and locale.
        try {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return df.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            // An empty string makes the caller set EXCEPTION_CODE_COLLECT_TIME.
            return ""
        }
    }

    /**
     * 获取IMEI2
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getImei2(context: Context): String {
        // Reads the IMEI for SIM slot 1, trimmed and cut to 15 bytes, or "" with infoStatus set to
        // '3'. On Android Q and later there is no permission pre-check; a SecurityException from
        // the call is what yields the empty result.
        var imei2 = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return imei2
                // A null return becomes "", which the else branch below turns into status '3'.
                imei2 = telephonyManager.getImei(1) ?: ""
                if (imei2.trim().toString().isNotEmpty()) {
                    imei2 = truncateToByteLength(imei2.trim().toString(), 15)
                } else {
                    setInfoStatus('3')
                    imei2 = ""
                }
            } catch (ex: SecurityException) {
                ex.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-2 on Android Q.")
                setInfoStatus('3')
                imei2 = ""
            }
            return imei2
        }
        // Before Q, READ_PHONE_STATE is checked first so the TelephonyManager calls are skipped
        // when it is missing.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get IMEI-2,does not have required permission.")
            setInfoStatus('3')
            return ""
        }
        // A null TelephonyManager returns "" without setting '3'. The caller's mask still records
        // the field as missing.
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return imei2
        // Android O and later use getImei(1), and M through N use getDeviceId(1). Below M nothing
        // is read for slot 1, so the field ends empty and the status becomes '3'.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                imei2 = telephonyManager.getImei(1) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-2.")
                imei2 = ""
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                imei2 = telephonyManager.getDeviceId(1) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-2.")
                imei2 = ""
            }
        }
        // For example, a 17-character ASCII value keeps its first 15 characters, because
        // truncateToByteLength counts one byte per such character.
        if (imei2.trim().toString().isNotEmpty()) {
            imei2 = truncateToByteLength(imei2.trim().toString(), 15)
        } else {
            setInfoStatus('3')
            imei2 = ""
        }
        return imei2
    }

    /**
     * 获取IMEI1
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getImei1(context: Context): String {
        // Reads the IMEI for SIM slot 0, falling back to the default device IMEI when the slot
        // gives nothing. The result is trimmed to at most 15 bytes, or is "" with infoStatus set
        // to '3'.
        var imei1 = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return imei1
                imei1 = telephonyManager.getImei(0) ?: ""
                // Only an empty string triggers the fallback. A value that is all spaces is kept
                // and then trimmed to "" below.
                if (imei1.isEmpty()) {
                    imei1 = telephonyManager.getImei() ?: ""
                }
                if (imei1.trim().toString().isNotEmpty()) {
                    imei1 = truncateToByteLength(imei1.trim().toString(), 15)
                } else {
                    setInfoStatus('3')
                    imei1 = ""
                }
            } catch (ex: SecurityException) {
                ex.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1 on Android Q.")
                setInfoStatus('3')
                imei1 = ""
            }
            return imei1
        }
        // Before Q, the same READ_PHONE_STATE gate as for IMEI 2 applies.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get IMEI-1,does not have required permission.")
            setInfoStatus('3')
            return ""
        }

        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return imei1

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                imei1 = telephonyManager.getImei(0) ?: ""
                if (imei1.isEmpty()) {
                    imei1 = telephonyManager.getImei() ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1.")
                imei1 = ""
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // On M through N the slot-0 device id is tried first and the default device id
                // second, mirroring the getImei calls on O and later.
                imei1 = telephonyManager.getDeviceId(0) ?: ""
                if (imei1.isEmpty()) {
                    imei1 = telephonyManager.getDeviceId() ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1.")
                imei1 = ""
            }
        } else {
            try {
                // Below M only the default device id exists, so slot 0 is not asked for
                // separately.
                imei1 = telephonyManager.getDeviceId() ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1.")
                imei1 = ""
            }
        }
        if (imei1.trim().toString().isNotEmpty()) {
            imei1 = truncateToByteLength(imei1.trim().toString(), 15)
        } else {
            setInfoStatus('3')
            imei1 = ""
        }
        return imei1
    }

    /**
     * 获取MAC地址
     *
     * @param context
     * @return
     */
    private fun getMacAddress(context: Context): String {
        // Returns the Wi-Fi MAC as 12 uppercase characters without separators, or "" with status
        // '3'. For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". Without ACCESS_WIFI_STATE
        // it returns at once.
        var macAddress = ""

        //wifi权限
        if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            setInfoStatus('3')
            return macAddress
        }

        macAddress = WifiMacUtil.getWifiMacAddress(context) ?: ""

        // The randomized address is only a fallback on Q and later, used when WifiMacUtil returns
        // null or blank.
        if (macAddress.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            macAddress = getWifiRandomizedMacAddress(context)
        }
        if (macAddress.isNotEmpty() && macAddress.trim().isNotEmpty()) {
            // Colons and hyphens are removed before truncation, so the 12-byte limit counts hex
            // digits only.
            macAddress = macAddress.replace(":", "")
            macAddress = macAddress.replace("-", "") //如果有连字符，就替换
            macAddress = truncateToByteLength(macAddress.trim().toString(), 12).uppercase(Locale.getDefault())
        } else {
            setInfoStatus('3')
        }
        return macAddress
    }

    /**
     * 找到逻辑MAC地址
     *
     * @param context
     * @return
     */
    private fun getWifiRandomizedMacAddress(context: Context): String {
        // Returns the randomized MAC of the first configured network that has a non-empty one, or
        // "". It needs both ACCESS_WIFI_STATE and ACCESS_FINE_LOCATION. It never sets infoStatus;
        // getMacAddress does that for an empty result.
        var macAddress = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager? ?: return ""


            if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) ||
                !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return ""
            }
            var configurationList: List<WifiConfiguration>? = null
            try {
                // On an exception the list stays null, and the method returns "".
                configurationList = wifiManager.getConfiguredNetworks()
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch Mac Address on Android Q.")
            }
            // Both branches return macAddress. It is still "" when the list is empty or no entry
            // has a randomized address.
            return if (configurationList != null && configurationList.isNotEmpty()) {
                for (configuration in configurationList) {
                    if (configuration != null && configuration.randomizedMacAddress != null &&
                        configuration.randomizedMacAddress.toString().isNotEmpty()
                    ) {
                        macAddress = configuration.randomizedMacAddress.toString()
                        break
                    }
                }
                macAddress
            } else {
                macAddress
            }
        }

        // Below Q this is always "".
        return macAddress
    }

    /**
     * 获取手机号码
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getPhoneNumber(context: Context): String {
        // Returns the line-1 number trimmed to its last 11 characters, or "" with status '3'. A
        // null TelephonyManager returns "" before any permission check and without setting the
        // status.
        var number = ""
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return number
        // The call proceeds when any one of the three permissions is granted; only when all three
        // are missing does it stop here.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)
            && !hasPermission(context, Manifest.permission.READ_SMS)
            && !hasPermission(
                context,
                Manifest.permission.READ_PHONE_NUMBERS
            )
        ) {
            LogUtil.log("DeviceInfoManager", "Can not get LineNumber,does not have required permission.")
            setInfoStatus('3')
            return ""
        }

        try {
            number = telephonyManager.line1Number ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch LineNumber.")
            number = ""
        }
        if (number.trim().toString().isNotEmpty()) {
            number = number.trim().toString()
            // For example, a 14-character value keeps its last 11 characters and drops the first
            // 3.
            if (number.length > 11) {
                number = number.substring(number.length - 11)
            }
        } else {
            setInfoStatus('3')
            number = ""
        }
        return number
    }

    /**
     * 获取IMSI
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getImsi(context: Context): String {
        // Returns the subscriber id trimmed and cut to 15 bytes, or "". The permission and version
        // branching follows the IMEI getters: no pre-check on Q and later, a READ_PHONE_STATE
        // check before that.
        var mImsi = ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return mImsi
                mImsi = telephonyManager.subscriberId ?: ""
                if (mImsi.trim().toString().isNotEmpty()) {
                    mImsi = truncateToByteLength(mImsi.trim().toString(), 15)
                } else {
                    setInfoStatus('3')
                    mImsi = ""
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMSI on Android Q.")
                setInfoStatus('3')
                mImsi = ""
            }

            return mImsi
        }
        // Before Q, a missing READ_PHONE_STATE gives "" and status '3' without calling
        // TelephonyManager.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get IMSI,does not have required permission.")
            setInfoStatus('3')
            return ""
        }
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return mImsi
        try {
            mImsi = telephonyManager.subscriberId ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IMSI.")
            mImsi = ""
        }
        if (mImsi.trim().toString().isNotEmpty()) {
            mImsi = truncateToByteLength(mImsi.trim().toString(), 15)
        } else {
            setInfoStatus('3')
            mImsi = ""
        }
        return mImsi
    }

    /**
     * 获取 SIM 卡的序列号
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getIccid(context: Context): String {
        // Returns the SIM serial number trimmed and cut to 20 bytes, or "". The branching is the
        // same as for the IMSI: a SecurityException catch on Q and later, a READ_PHONE_STATE check
        // before Q.
        var iccid = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            /* ICCID（IntegratedCircuit Card Identity Number）：
               集成电路卡识别码（SIM 卡序列号）*/
            try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return iccid
                iccid = telephonyManager.simSerialNumber ?: ""
                if (iccid.trim().toString().isNotEmpty()) {
                    iccid = truncateToByteLength(iccid.trim().toString(), 20)
                } else {
                    setInfoStatus('3')
                    iccid = ""
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch ICCID on Android Q.")
                setInfoStatus('3')
                iccid = ""
            }
            return iccid
        }

        // A missing READ_PHONE_STATE stops the lookup before TelephonyManager is requested.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get ICCID,does not have required permission.")
            setInfoStatus('3')
            return ""
        }
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return iccid
        try {
            iccid = telephonyManager.simSerialNumber ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch ICCID.")
            iccid = ""
        }
        if (iccid.trim().toString().isNotEmpty()) {
            iccid = truncateToByteLength(iccid.trim().toString(), 20)
        } else {
            setInfoStatus('3')
            iccid = ""
        }
        return iccid
    }

    /**
     * 获取设备的 MEID信息
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getMeid(context: Context): String {
        // Returns the MEID trimmed and cut to 14 bytes, or "" with status '3'. Each branch tries
        // several sources in order and stops at the first non-empty one.
        var meid = ""
        // On Q and later the order is the default MEID, then slot 0, then slot 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return meid
            try {
                meid = telephonyManager.meid ?: ""
                if (meid.isEmpty() || meid == "") {
                    meid = telephonyManager.getMeid(0) ?: ""
                }
                if (meid.isEmpty() || meid == "") {
                    meid = telephonyManager.getMeid(1) ?: ""
                }
                if (meid.trim().toString().isNotEmpty()) {
                    meid = truncateToByteLength(meid.trim().toString(), 14)
                } else {
                    setInfoStatus('3')
                    meid = ""
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch MEID on Android Q.")
                setInfoStatus('3')
                meid = ""
            }

            return meid
        }

        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get MEID,does not have required permission.")
            setInfoStatus('3')
            return ""
        }
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return meid
        // On O through P the order is slot 0, then slot 1, then the default MEID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                meid = telephonyManager.getMeid(0) ?: ""
                if (meid.isEmpty() || meid == "") {
                    meid = telephonyManager.getMeid(1) ?: ""
                }
                if (meid.isNullOrEmpty()) {
                    meid = telephonyManager.getMeid() ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch MEID.")
                meid = ""
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M through N the device id of slot 0 is tried first, then slot 1, then the default
            // device id.
            try {
                meid = telephonyManager.getDeviceId(0) ?: ""
                if (meid.isEmpty() || meid == "") {
                    // 卡槽1也取不到时，再取默认设备号
                    meid = telephonyManager.getDeviceId(1) ?: telephonyManager.getDeviceId() ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch MEID.")
                meid = ""
            }
        } else {
            try {
                // Below M only the default device id is read.
                meid = telephonyManager.getDeviceId() ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch MEID.")
                meid = ""
            }
        }
        if (meid.trim().toString().isNotEmpty()) {
            meid = truncateToByteLength(meid.trim().toString(), 14)
        } else {
            setInfoStatus('3')
            meid = ""
        }
        return meid
    }

    /**
     * 获取手机序列号
     *
     * @param context
     * @return
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceSerial(context: Context): String {
        // Returns the hardware serial trimmed, cut to 12 bytes and uppercased, or "" with status
        // '3'. The source and the permission handling depend on the Android version.
        var serial = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            try {
                // On Q and later a SecurityException gives "" with status '3'; there is no
                // permission pre-check.
                serial = Build.getSerial() ?: ""
                if (serial.trim().toString().isNotEmpty()) {
                    serial = truncateToByteLength(serial.trim().toString(), 12)
                    serial = serial.uppercase(Locale.getDefault())
                } else {
                    setInfoStatus('3')
                    serial = ""
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch Device Serial on Android Q.")
                setInfoStatus('3')
                return serial
            }
            return serial
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O through P, READ_PHONE_STATE is required before Build.getSerial is called.
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                setInfoStatus('3')
                return ""
            }
            serial = ""
            try {
                serial = Build.getSerial() ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch Device Serial on Android O+.")
                // When Build.getSerial throws, the older Build.SERIAL field is used instead of
                // giving up.
                serial = Build.SERIAL
            }
        } else {
            // Below O, Build.SERIAL is read directly without any permission check.
            serial = Build.SERIAL
        }
        if (serial.trim().toString().isNotEmpty()) {
            serial = truncateToByteLength(serial.trim().toString(), 12)
            serial = serial.uppercase(Locale.getDefault())   //转大写
        } else {
            setInfoStatus('3')
            serial = ""
        }
        return serial
    }

    /**
     * Converts the "longitude,latitude" text from LocationUtil into
     * "<N|S>latitude,<E|W>longitude", with the sign replaced by a hemisphere letter. For example,
     * "116.4,-39.9" becomes "S39.9,E116.4". A null or blank input gives "" and status '3'.
     */
    private fun getLocation(context: Context): String {
        var location = LocationUtil.getLocationInfo(context)
        var resultBuilder = StringBuilder()
        if(location != null && location.isNotEmpty() && location.trim().toString().isNotEmpty())    //经度，纬度
        {
            val loc = location.split(",")
            val longitude = loc[0].toDouble();  //经度
            val latitude = loc[1].toDouble();   //纬度
            // The letter comes from the parsed number, but the digits come from the original text.
            // A "-0.0" latitude therefore parses as -0.0, counts as >= 0, and yields "N0.0".
            if(latitude >= 0) {
                resultBuilder.append("N")
            } else {
                resultBuilder.append("S")
            }
            // Only a leading minus is expected, so dropping the first character removes the sign.
            if(loc[1].contains('-')) {
                resultBuilder.append(loc[1].substring(1))
            } else {
                resultBuilder.append(loc[1])
            }
            resultBuilder.append(",")
            if(longitude >= 0) {
                resultBuilder.append("E")
            } else {
                resultBuilder.append("W")
            }
            if(loc[0].contains('-')) {
                resultBuilder.append(loc[0].substring(1))
            } else {
                resultBuilder.append(loc[0])
            }
        }
        else
        {
            setInfoStatus('3')      //未采集到时置状态位
            resultBuilder.append("")
        }
        return resultBuilder.toString()
    }

    /**
     * 系统构建类型
     */
    private fun getDeviceType(): String {
        // 获取系统构建类型
        var terminalType = Build.TYPE
        // Build.TYPE is trimmed and cut to 12 bytes. Blank gives "" and status '3'.
        if (terminalType.isNotEmpty() && terminalType.trim().toString().isNotEmpty()) {
            terminalType = truncateToByteLength(terminalType.trim().toString(), 12)
        } else {
            setInfoStatus('3')
            terminalType = ""
        }
        return terminalType
    }

    /**
     * 操作系统及版本号
     */
    private fun getOsVersion(): String {

        // 获取系统版本号
        var osVersion = Build.VERSION.RELEASE
        // The release string is cut to 5 bytes. For example, "13.0.1" becomes "13.0.", while "10"
        // stays as it is.
        if (osVersion.isNotEmpty() && osVersion.trim().toString().isNotEmpty()) {
            osVersion = truncateToByteLength(osVersion.trim().toString(), 5)
        } else {
            setInfoStatus('3')
            osVersion = ""
        }
        return osVersion
    }

    /**
     * 设备名称
     */
    private fun getDeviceName(): String {
        // 获取设备名称
        var terminalName = Build.DEVICE
        // Build.DEVICE is trimmed and cut to 9 bytes. Blank gives "" and status '3'.
        if (terminalName.isNotEmpty() && terminalName.trim().toString().isNotEmpty()) {
            terminalName = truncateToByteLength(terminalName.trim().toString(), 9)
        } else {
            setInfoStatus('3')
            terminalName = ""
        }
        return terminalName
    }

    /**
     * 获取ip (有网络IP则采集IP信息，无网络IP则告警)
     *
     * @return
     */
    private fun getLocalIpAddress(context: Context): String {
        // Requires ACCESS_NETWORK_STATE and a connected active network. The address source then
        // depends on getNetworkType: 1 reads the network interfaces, 2 reads WifiInfo, and 0
        // leaves the IP empty, which sets status '3'.
        var ip = ""
        if(!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            LogUtil.log("DeviceInfoManager", "Can not get IP Address,does not have required permission.")
            setInfoStatus('3')
            return ip
        }
        //开始采集IP信息
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return ip

        // 创建一个变量用于保存网络状态
        val activeNetInfo = connectivityManager.activeNetworkInfo

        // 判断网络类型
        val netWorkType = getNetworkType(context)

        // 如果有网络
        if (activeNetInfo != null && activeNetInfo.isConnected) {
            //分类讨论
            if (netWorkType == 1) {//移动网络
                // On a cellular network, the first non-loopback IPv4 address is taken from the
                // network interfaces.
                try {
                    // The labelled break leaves both loops at the first matching address, so
                    // interfaces listed later are never examined.
                    val en = NetworkInterface.getNetworkInterfaces()
                    outer@ while (en.hasMoreElements()) {
                        val intf = en.nextElement()
                        val enumIpAddr = intf.inetAddresses
                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress = enumIpAddr.nextElement()
                            if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                                ip = inetAddress.hostAddress
                                break@outer
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.log("DeviceInfoManager", "Occur exception when try to fetch IP Address.")
                }
            } else if (netWorkType == 2) {//可用的无线网络类型
                val wifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo != null) {
                    val i = wifiInfo.ipAddress
                    // 小端序整数转点分十进制
                    ip =
                        (i and 0xFF).toString() + "." + (i shr 8 and 0xFF) + "." + (i shr 16 and 0xFF) + "." + (i shr 24 and 0xFF)
                }
            }
        }
        // Both sources give dotted IPv4 text of at most 15 characters, so the 39-byte limit leaves
        // them unchanged.
        if (ip.isNotEmpty() && ip.trim().toString().isNotEmpty()) {
            ip = truncateToByteLength(ip, 39)
        } else {
            setInfoStatus('3')
            ip = ""
        }
        return ip
    }

    /**
     * 获取网络类型
     *
     * @return 网络类型(0:无法连接到网络或其他网络，1:移动网络，2:WIFI网络)
     */
    private fun getNetworkType(context: Context): Int {
        // Returns 0 for no permission, no network or another transport, 1 for cellular, and 2 for
        // Wi-Fi.
        var netType = 0 // 无法连接
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) return netType
        val connectivity =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: run {
                return netType
            }

        // 判断用户版本  通过评估网络质量获取网络类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wi-Fi is tested before cellular, so a network that reports both transports counts as
            // 2.
            val networkCapabilities =
                connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return netType
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { //有wifi也认为是wifi
                netType = 2 // WIFI无线网络
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                netType = 1 // 移动网络
            }
        } else {// 低版本SDK
            // Below M the legacy network type is used. Any type other than mobile or Wi-Fi stays
            // 0.
            val networkInfo = connectivity.activeNetworkInfo ?: return netType
            when (networkInfo.type) { // 判断当前网络类型
                ConnectivityManager.TYPE_MOBILE -> netType = 1 // 2G/3G/4G
                ConnectivityManager.TYPE_WIFI -> netType = 2
            }
        }
        return netType
    }

    /**
     * 检测是否有权限
     *
     * @param context    上下文环境
     * @param permission 权限
     * @return 状态
     */
    private fun hasPermission(
        context: Context, permission: String
    ): Boolean {
        // Below M, permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // Each denied permission is logged by name before false is returned.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.log("DeviceInfoManager", "No permission:$permission")
            return false
        }

        return true
    }


    /**
    设置设备信息收集状态
     */
    private fun setInfoStatus(statusCode:Char) {
        // The getters only ever move the status from '0' to '3'. Nothing sets it back until the
        // next collection calls this with '0'.
        infoStatus = statusCode
    }

    /**
     * 按字节长度截取字符串
     * 超长时按UTF-8计算，中文字符按三字节计
     * @param str 截取的字符串
     * @param length 字节长度
     * @return 截取后的字符串
     */
    private fun truncateToByteLength(str: String, length: Int): String {
        // Returns str unchanged when its UTF-8 encoding fits in length bytes. Otherwise it keeps a
        // prefix, counting characters in the CJK range as 3 bytes and every other character as 1.
        val utf8Bytes = str.toByteArray(Charsets.UTF_8)
        if (utf8Bytes.size <= length) return str
        val stringBuilder = StringBuilder()
        var count = 0
        for (ch in str) {
            if (isChineseChar(ch)) {
                // A CJK character is added only while count + 3 <= length. For example, with
                // length 5, "ab中文" (8 bytes) keeps "ab中": that reaches 5, and then "文" would need
                // 8.
                if (count + 2 >= length) {
                    break
                }
                count += 3
            } else {
                if (count >= length) {
                    break
                }
                count += 1
            }
            stringBuilder.append(ch)
        }
        return stringBuilder.toString()
    }

    /**
     * 判断是否为中文字符
     * @param c
     * @return
     */
    private fun isChineseChar(c: Char): Boolean {
        // Only the range U+4E00 to U+9FA5 counts as 3 bytes in truncateToByteLength.
        return c >= '\u4E00' && c <= '\u9FA5'
    }

    @JvmStatic
    @JvmOverloads
    fun getCollectInfo(
        context: Context,
        needEncrypt:Boolean = true
    ): ByteArray? {

        //拼装上传字段格式
        val resultInfo = StringBuilder()
        resultInfo.append("5")

        var resultStatus = 0
        setInfoStatus('0')
        val mCalendar = Calendar.getInstance()
        val date: Date = mCalendar.getTime()

        //时间戳
        val collectTime = formatDate(date)
        appendInfo(resultInfo, collectTime)
        if(collectTime == "") resultStatus = resultStatus or EXCEPTION_CODE_COLLECT_TIME
        //IP
        val ip = getLocalIpAddress(context)
        appendInfo(resultInfo, ip)
        if(ip == "") resultStatus = resultStatus or EXCEPTION_CODE_IP
        //位置
        val location = getLocation(context)
        appendInfo(resultInfo, location)
        if(location == "") resultStatus = resultStatus or EXCEPTION_CODE_LOCATION
        //系统版本
        val osVersion = getOsVersion()
        appendInfo(resultInfo, osVersion)
        if(osVersion == "") resultStatus = resultStatus or EXCEPTION_CODE_OS_VERSION
        //设备名
        val deviceName = getDeviceName()
        appendInfo(resultInfo, deviceName)
        if(deviceName == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_NAME
        //构建类型
        val deviceType = getDeviceType()
        appendInfo(resultInfo, deviceType)
        if(deviceType == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_TYPE
        //imei1
        val imei1 = getImei1(context)
        //imei2
        val imei2 = getImei2(context)
        appendInfo(resultInfo, imei1)
        appendInfo(resultInfo, imei2)
        if(imei1 == "") resultStatus = resultStatus or EXCEPTION_CODE_IMEI_1
        if(imei2 == "") resultStatus = resultStatus or EXCEPTION_CODE_IMEI_2
        //meid
        val meid = getMeid(context)
        appendInfo(resultInfo, meid)
        if(meid == "") resultStatus = resultStatus or EXCEPTION_CODE_MEID
        //macAddress
        val macAddress = getMacAddress(context)
        appendInfo(resultInfo, macAddress)
        if(macAddress == "") resultStatus = resultStatus or EXCEPTION_CODE_MAC_ADDRESS
        //phoneNumber
        val phoneNumber = getPhoneNumber(context)
        appendInfo(resultInfo, phoneNumber)
        if(phoneNumber == "") resultStatus = resultStatus or EXCEPTION_CODE_PHONE_NUMBER
        //deviceSerial
        val deviceSerial = getDeviceSerial(context)
        appendInfo(resultInfo, deviceSerial)
        if(deviceSerial == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_SERIAL
        //imsi
        val imsi = getImsi(context)
        appendInfo(resultInfo, imsi)
        if(imsi == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_IMSI
        //iccid
        val iccid = getIccid(context)
        appendInfo(resultInfo, iccid)
        if(iccid == "") resultStatus = resultStatus or EXCEPTION_CODE_DEVICE_ICCID

        //画定状态位域
        if (resultStatus != 0) setInfoStatus('3')

        // A null or empty result skips both branches and reaches the null return at the end.
        val resultInfoBytes = DataEncoder.encodeString(resultInfo.toString(), DataEncoder.CHARSET_UTF8)

        if (resultInfoBytes != null && resultInfoBytes.isNotEmpty()) {
            //加密上传
            if(needEncrypt) {
                val resultData = ByteArray(264)
                mCalendar.setTime(date)
                resultData[0] = 1
                resultData[1] = infoStatus.code.toByte()
                // 设置时间戳字段
                resultData[2] = (mCalendar.get(Calendar.YEAR) - 2000).toByte()
                resultData[3] = (mCalendar.get(Calendar.MONTH) + 1).toByte()
                resultData[4] = mCalendar.get(Calendar.DAY_OF_MONTH).toByte()
                resultData[5] = mCalendar.get(Calendar.HOUR_OF_DAY).toByte()
                resultData[6] = mCalendar.get(Calendar.MINUTE).toByte()
                resultData[7] = mCalendar.get(Calendar.SECOND).toByte()

                //拼接字符串到字节数组中
                System.arraycopy(resultInfoBytes, 0, resultData, 8, resultInfoBytes.size)

                // The array passed to DataEncoder.encode is the one returned, unless encode
                // reports -1.
                if (DataEncoder.encode(resultData) == -1) {
                    Log.e("DeviceInfoManager", "Error:Encode data error !")
                    return null
                } else {
                    return resultData
                }
            }
            //明文展示
            else {
                // Identical header and payload, but DataEncoder.encode is not called.
                val resultData = ByteArray(264)
                mCalendar.setTime(date)
                resultData[0] = 1
                resultData[1] = infoStatus.code.toByte()
                // 设置时间戳字段
                resultData[2] = (mCalendar.get(Calendar.YEAR) - 2000).toByte()
                resultData[3] = (mCalendar.get(Calendar.MONTH) + 1).toByte()
                resultData[4] = mCalendar.get(Calendar.DAY_OF_MONTH).toByte()
                resultData[5] = mCalendar.get(Calendar.HOUR_OF_DAY).toByte()
                resultData[6] = mCalendar.get(Calendar.MINUTE).toByte()
                resultData[7] = mCalendar.get(Calendar.SECOND).toByte()
                //拼接字符串到字节数组中
                System.arraycopy(resultInfoBytes, 0, resultData, 8, resultInfoBytes.size)
                return resultData;
            }
        }
        Log.e("DeviceInfoManager", "Error:Encode data error !")
        return null
    }
    
    /**
     * Always writes the "@" separator, so every field keeps its position in the joined text. A
     * null, empty or all-blank value adds nothing after it; "  ", for example, contributes just
     * "@".
     */
    private fun appendInfo(resultInfo: StringBuilder, info: String?){
        resultInfo.append("@")
        resultInfo.append(if (info!=null && info.isNotEmpty() && info.trim().isNotEmpty()) info else "")
    }

}
