/*
 * Gathers device and build details once, when the class loads, and exposes them as constants and
 * as two ordered maps: one of request parameters and one of host-to-key strings. Every value is
 * computed during static initialization from the context returned by
 * GlobalApplication.getAppContext(). That context must therefore be available before any member of
 * this class is first touched.
 */
package com.dorleno.config;

import android.content.Context;
import android.os.Build;

import com.dorleno.GlobalApplication;
import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.DensityUtils;
import com.dorleno.utils.TimeUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceParams {
	
	/**
	 * Static fields initialize in the order they appear, so this must stay above the fields that
	 * read it; placed lower, it would still be null when they run.
	 */
	static Context appContext = GlobalApplication.getAppContext();

	public final static int versionCode = ApkInstaller.getVersionCode(appContext);
	public final static String versionName = ApkInstaller.getVersionName(appContext);
	public final static String deviceId = ApkInstaller.getDeviceId(appContext);
	public final static String osBrand = Build.BRAND;
	public final static String osModel = Build.MODEL;
	public final static String osVersion = Build.VERSION.RELEASE;
	public final static String resolution = DensityUtils.getResolution(appContext);
	
	/**
	 * LinkedHashMap keeps insertion order, so iteration yields the parameters in the order the
	 * static block adds them below.
	 */
	public static final Map<String, Object> commonParams = new LinkedHashMap<String, Object>();
	// host -> pinned public key (hex)
	public static final Map<String, String> certificates = new LinkedHashMap<String, String>();

	
	static {
		commonParams.put("fromApp","android");
		commonParams.put("cVerCode",versionCode);
		commonParams.put("cVerName", versionName);
		commonParams.put("cDeviceId", deviceId);
		commonParams.put("cOsBrand", osBrand);
		commonParams.put("cOsMode", osModel);
		commonParams.put("cOsVer", osVersion);
		// Integer division turns milliseconds into whole seconds, for example 1700000000123
		// becomes 1700000000; it is taken once at class load, so every later read of this map sees
		// that same value.
		commonParams.put("cTimestamp", TimeUtil.getCurrentTimeMillis() / 1000);
		commonParams.put("cActype", ApkInstaller.getAcType(appContext));
		commonParams.put("cRes", resolution);

		
		certificates.put("www.lendapp.example", "30820122300d06092a864886f70d01010105000382010f003082010a0282010100dba98e64810da278ed7b3c843c2cf285d92bda8f66d8aa39cc18933ee2948f196e671d9fde61f4be745d7f0cddc3766a1d2bfbd46a8ed53c4f212197fd352e608f1ddebc3ec672dbaf9651b623b4612862f53c45ea43220183adf12dd14bda7acf591afab4442773f7c020ac72b7af2f980204a02a6e1f6882e520da00370e4e8e68f00a88f9840b6b3208b8f09d063bfe7c32566974eba2e313a7ef8c0dd11f4fa7dd7dca558e56461ce6ab0d06ea70333d5332458b6fd3a10032e93e2fa5ae90a3f52e1c9f2db05c43eba7e651e2f3392a8b598cd004c8d6fb3809adfb6e1f63a904921d7a4479afbaa501eedefa64de87fe4b4edb5a67773dd6825a35e65d0203010001");
		// This entry is keyed by the literal "default" rather than by a host name, and the static
		// block adds it after the named host.
		certificates.put("default", "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c0f97e78c4237173d39089454fc96575a2e4d9c4178c0f2cd396f323967c0df040d525e6052295530833fa865aa6d2517749f4423751e2181adde71a496e4d76c46c55e5b0b0125a6a9ee83ea776c4b73bbaa7b97f7aa3c259a7e383b4ba29e6b90e5967de3b6b8fdc853bcca463d8fb1aa48b819976a8cbeddb0167186207df4b5b6f2ac6216431feabcb487af47b03db3ab643e14f0c21471b0a9356816fe2e76f2e9fd8d6dfb96e7ee1d26ef51682c4fc2413c60291a06086f1c6f31376d63bdcec9f556cd084b9e39782f2394ca9cebf0d8ff1545591e5bf817c223587cde9a1f478c8bd348a9ea0aa2a1babfec0f87c4f54c4791f145a463eecedc80e930203010001");
	}



}
