/*
 * Holds one answer from the engine: the result and subresult codes, the op it answers, and an
 * optional payload kept both as bytes and as a String. The constants name the server's result
 * codes and notification kinds, plus codes the client makes up itself from 1000 upward.
 * JNIToJavaInterface builds these objects and reads the package-private fields directly.
 */
package com.brarotec.android.service;


import java.util.Arrays;

public class BraroTecAPIResponsePacketData {

	public final static byte API_FLAG_UPDATEAVAILABLE = 0x10;
	public final static byte API_NOTIFY_CALL = 0x01;
	public final static byte API_NOTIFY_SMS = 0x02;
	public final static byte API_NOTIFY_SMS_DELIVERED = 0x03;
	public final static byte API_NOTIFY_SMS_DELIVFAILED = 0x04;
	public final static byte API_NOTIFY_SMS_READ = 0x05;
	public final static byte API_NOTIFY_ONLINECONTACTS = 0x06;
	public final static byte API_NOTIFY_OFFLINECONTACTS = 0x07;
	public final static byte API_NOTIFY_MULTIPLESIGNIN = 0x08;
	public final static byte API_NOTIFY_GETLOCATION = 0x09;
	public final static byte API_NOTIFY_UPLOADCONTACT = 0x0B;
	public final static byte API_NOTIFY_UPLOADTOKEN = 0x0C;
	public final static byte API_NOTIFY_IGNORE = 0x0F;
	public final static byte API_NOTIFY_UPDATECID = 0x11;
	public final static byte API_NOTIFY_SMSRESULT = 0x17;
	public final static byte API_NOTIFY_SENDSMS = 0x15;


	/**
	 * Size of the zero-filled default buffer, which stays in place when no payload is given.
	 */
	public final static short API_DATASIZE = 512;
	public final static int API_RES_SUCCESS = 0;

	public final static int API_RES_FAIL = 1;
	public final static int API_RES_AUTHFAIL = 2;
	public final static int API_RES_NOTIFY = 3;

	public static final int API_RES_CALLSTATUS = 4;
	public static final int API_RES_VOICEFRAME = 5;

	public final static int API_RES_BADREQ = 10;
	public final static int API_RES_USERDENIED = 11;
	public final static int API_RES_DEVDENIED = 12;
	public final static int API_RES_NOSUCHUSER = 13;
	public static final int API_RES_USEREXIST = 14;
	public final static int API_RES_CHALLENGE = 15;
	public final static int API_RES_NEWUSER = 16;
	public final static int API_RES_REDIRECT = 17;
	public final static int API_RES_MANDUPDATE = 18;
	public final static int API_RES_INSUFFCREDITS = 19;
	public final static int API_RES_REGRETRY = 20;
	public final static int API_RES_OVERCAPACITY = 21;
	public final static int API_RES_CODESENTSMS = 22;
	public final static int API_RES_CODESENTCALL = 23;
	public static final int API_RES_INBOXFULL = 24;
	public static final int API_RES_SENDLIMITEX = 25;
	public static final int API_RES_INVALIDDEST = 26;
	public static final int API_RES_INVALIDEMAIL = 27;
	public static final int API_RES_CHECKEMAIL = 28;
	public static final int API_RES_INPROGRESS = 33;
	public final static byte API_RES_GENERROR = 101;
	public final static byte API_RES_MAINTENANCE = 102;
	public final static byte API_RES_RETRYLATER = 103;
	
	/*
	 * Results generated locally by the client start at API_RES_LOCAL_START.
	 */
	public final static int RESPONSE_HEADER_SIZE = 10;
	/**
	 * Local codes run from 1001 to 1004; when the queue is full, JNIToJavaInterface.putMessage
	 * removes queued entries whose subresult is above 1000.
	 */
	public final static int API_RES_LOCAL_START = 1000;
	public final static int API_RES_LOCAL_FURNISHINGPREVIOUSREQUEST= API_RES_LOCAL_START + 1;
	public final static int API_RES_LOCAL_INVALIDPHONENUMBERS = API_RES_LOCAL_START + 2;
	public final static int API_RES_LOCAL_CONNECTIONERROR = API_RES_LOCAL_START + 3;
	public final static int API_RES_LOCAL_UNDER_MAINTENANCE = API_RES_LOCAL_START + 4;
	byte data[] = new byte[API_DATASIZE];
	/**
	 * Null unless a payload was given.
	 */
	String response = null;
	int result;
	int subresult;
	int seq;
	byte op;
	/**
	 * Stays 0 when there is no payload, and the dispatcher then passes null instead of the buffer.
	 */
	short len;

	public BraroTecAPIResponsePacketData() {
	}

	public BraroTecAPIResponsePacketData(int result, int subresult) {
		this.result = result;
		this.subresult = subresult;
	}

	/**
	 * The last argument is not kept, and the payload fields stay at their defaults.
	 */
	public BraroTecAPIResponsePacketData(int result, int subresult, byte op, Object sobj) {
		this.result = result;
		this.subresult = subresult;
		this.op = op;
	}
		
	public BraroTecAPIResponsePacketData(int result, int subresult, byte op, byte []requestData, int len) {
		this.result = result;
		this.subresult = subresult;
		this.op = op;
		// A null array or a zero length keeps the default buffer and len 0.
		if ((null != requestData) && (len != 0)) {
			// The copy is exactly len bytes; if len is larger than requestData, System.arraycopy
			// throws.
			data = new byte[len];
			Arrays.fill(data, (byte)0);
			System.arraycopy(requestData, 0, data, 0, len);
			// Decoded with the platform's default charset.
			response = new String(data);
			// Stored as a short, so a length above 32767 wraps.
			this.len = (short)len;
		}
	}

	public byte getOp () {
		return op;
	}
	public int getResult() {
		return result;
	}

	public int getSubResult() {
		return subresult;
	}

	public boolean getSuccess() {
		// Returns true for 0 and for every code from 3 upward, including codes such as
		// API_RES_BADREQ (10); only 1 and 2 give false.
		return ((result == API_RES_SUCCESS) || (result >= API_RES_NOTIFY));
	}
}
