package net.renvifen.hamiapps.am;

import java.security.interfaces.DSAPublicKey;

import net.renvifen.hamiapps.am.utility.AMLog;
import net.renvifen.hamiapps.am.utility.DSAUtility;
import net.renvifen.hamiapps.am.utility.MiscUtility;

public final class DataChecker {
	private static final String TAG = DataChecker.class.getSimpleName();
	// so if you specifically give a key pair for generating signature, you need to put the
	// corresponding public key here
	private static final String DSA_X509_ENCODED_KEY_SPEC =
		"308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e"
		+ "7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b8"
		+ "01d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6"
		+ "d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb2"
		+ "92b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574"
		+ "c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b"
		+ "547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae"
		+ "59f06928b665e807b552564014c3bfecf492a0381850002818100"
			+ "9c4525a127a3e835f32efa8602703761fea62810f64f142002bdf912e66b2ef552ff8b224429bf88fe"
			+ "b0766915ec088757a9f481f51cf8e922fe9f809bf73d28ce1915a43d32318ceacb98d8f85105175ef8"
			+ "2a2af0223761fc3ea3eb1669dd88f80f36ef1686fd8f1116880cf96aee57723b7c0705561135585de1"
			+ "34c4e48f08";

	/**
	 * Set only by the static block below and never reassigned.
	 */
	private static DSAPublicKey sDSAPublicKey;

	private DataChecker() {}

	static{
		// Runs once when the class loads, so every check shares this one key; whatever
		// getPublicKey returns here is used as is for all later calls.
		sDSAPublicKey = DSAUtility.getPublicKey(MiscUtility.hexStringToByteArray(DSA_X509_ENCODED_KEY_SPEC));
	}

	/**********************************************
	 * static methods
	 **********************************************/
	/**
	 * Verifies a DSA signature of the data against the embedded public key
	 * @param data - data on which a signature is calculated
	 * @param signature - signature to verify the validity of the data
	 * @return true if the signature is valid for the data
	 */
	public static boolean checkSignature(byte[] data, byte[] signature)
	{
		// The debug log is written only when Constants.LOG_DEBUG is set.
		if(Constants.LOG_DEBUG){
			AMLog.d(TAG, "checkSignature()");
		}
		// Null data or signature is rejected with an exception rather than returning false, so
		// callers must tell a missing input apart from a bad signature.
		if(data==null||signature==null){
			throw new IllegalArgumentException();
		}

		// DSAUtility takes the signature first and the data second, the reverse of this method's
		// own parameters, so keep that order if either signature changes.
		return DSAUtility.checkSignature(signature, data, sDSAPublicKey);
	}
}
