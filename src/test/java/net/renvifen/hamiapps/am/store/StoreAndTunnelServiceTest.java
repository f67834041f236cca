/*
 * Tests for the AIDL interfaces of StoreService and TunnelService. Each service is built with
 * Robolectric, bound through onBind, and its binder is wrapped with Stub.asInterface. Requests are
 * Bundles that carry the SDK version, package name and version code. Each answer arrives on a
 * listener stub that stores it in an AtomicReference, which the test polls with TestDevice.waitFor
 * before checking it. The tests cover refusing a bind without the SDK version, a restore without a
 * signed-in user, the transaction state before and after payment, product queries, and a licence
 * provision whose signature does not verify.
 */
package net.renvifen.hamiapps.am.store;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicReference;

import net.renvifen.hamiapps.am.TestDevice;
import net.renvifen.hamiapps.am.tunnel.ILicenseProvisionRequestListener;
import net.renvifen.hamiapps.am.tunnel.ITunnelService;
import net.renvifen.hamiapps.am.tunnel.TunnelService;
import net.renvifen.hamiapps.am.utility.HTTPClient;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreAndTunnelServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDevice.setUp(app);
    }

    /** Binds as a client app binds: with the SDK version among the extras. */
    private IStoreService bindStore() {
        // The SDK version extra is the one that onBind requires, as the next test shows.
        Intent bind = new Intent().putExtra(Constants.KEY_INT_SDK_VERSION, 1);
        IBinder binder = Robolectric.buildService(StoreService.class, bind).create().get().onBind(bind);
        return IStoreService.Stub.asInterface(binder);
    }

    /**
     * The base request every store call here shares; tests add their own fields on top.
     */
    private static Bundle request() {
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.KEY_INT_SDK_VERSION, 1);
        bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, "com.example.chess");
        bundle.putInt(Constants.KEY_INT_VERSION_CODE, 5);
        return bundle;
    }

    @Test
    public void aBindWithoutTheSdkVersionGetsNoService() {
        // An intent with no extras at all.
        Intent bind = new Intent();
        // Without the SDK version, both services return no binder.
        assertNull(Robolectric.buildService(StoreService.class, bind).create().get().onBind(bind));
        assertNull(Robolectric.buildService(TunnelService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void aRestoreNeedsASignedInUser() throws Exception {
        // Holds the result code the listener delivers; it stays null until the reply arrives.
        AtomicReference<Integer> code = new AtomicReference<>();
        bindStore().sendRestoreRequest(request(), new IRestoreRequestListener.Stub() {
            public void onResponse(int resultCode, Transaction[] transactions, boolean more) {
                code.set(resultCode);
            }
        });
        TestDevice.waitFor(() -> code.get() != null);
        // With no signed-in user, the restore is refused with ERROR_NOT_FOUND_USER_CREDENTIAL.
        assertEquals(ResultCode.ERROR_NOT_FOUND_USER_CREDENTIAL, (int) code.get());

        // What a restore for a signed-in user reads: a reply whose transactions follow its code.
        RestoreResponse reply = new RestoreResponse();
        // parse returns true for a reply with result code 00 and one transaction.
        assertTrue(reply.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n  <resultCode>00</resultCode>\n"
                + "  <transaction><orderID>T1</orderID><referenceName>gems10</referenceName><quantity>2</quantity></transaction>\n</response>"));
        assertEquals(1, reply.getTransactions().length);
        // The orderID element becomes the transaction's identifier.
        assertEquals("T1", reply.getTransactions()[0].getIdentifier());
        assertEquals(2, reply.getTransactions()[0].getQuantity());
    }

    @Test
    public void aTransactionIsUnpaidUntilTheTestMarksItPaid() throws Exception {
        // A state request names the transaction and its receipt.
        Bundle bundle = request();
        bundle.putString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, "T1");
        bundle.putString(Constants.KEY_STRING_RECEIPT, "R1");
        AtomicReference<int[]> answer = new AtomicReference<>();
        ITransactionStateRequestListener listener = new ITransactionStateRequestListener.Stub() {
            public void onResponse(int resultCode, int state) {
                // Keeps the result code and the state together as one pair.
                answer.set(new int[] { resultCode, state });
            }
        };
        IStoreService store = bindStore();
        store.sendTransactionStateRequest(bundle, listener);
        TestDevice.waitFor(() -> answer.get() != null);
        // The request succeeds, but state 0 shows the transaction is not yet paid.
        assertArrayEquals(new int[] { ResultCode.SUCCESS, 0 }, answer.get());

        // The test's own call to the stand-in.
        HTTPClient client = HTTPClient.newInstance(null);
        // Marks order T1 as paid before asking again.
        client.execute(new HttpGet("http://stub.test/test/paid?orderID=T1"));
        client.close();
        // Cleared so the wait below ends only on the new answer.
        answer.set(null);
        store.sendTransactionStateRequest(bundle, listener);
        TestDevice.waitFor(() -> answer.get() != null);
        // After payment, the state reads 1.
        assertArrayEquals(new int[] { ResultCode.SUCCESS, 1 }, answer.get());
    }

    @Test
    public void aProductQueryGetsTheCataloguesProductsAndTheUnknownIds() throws Exception {
        Bundle bundle = request();
        // One id in the catalogue and one that is not.
        bundle.putStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS, new String[] { "gems10", "nothing" });
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IProductRequestListener listener = new IProductRequestListener.Stub() {
            public void onResponse(int resultCode, Product[] products, String[] invalid, boolean more) {
                // Packs the code, the products and the unknown ids for the assertions below.
                answer.set(new Object[] { resultCode, products, invalid });
            }
        };
        IStoreService store = bindStore();
        store.sendProductRequest(bundle, listener);
        TestDevice.waitFor(() -> answer.get() != null);
        assertEquals(ResultCode.SUCCESS, answer.get()[0]);
        Product[] products = (Product[]) answer.get()[1];
        assertEquals(1, products.length);
        assertEquals("gems10", products[0].getIdentifier());
        // Ids the catalogue lacks come back in the invalid array.
        assertArrayEquals(new String[] { "nothing" }, (String[]) answer.get()[2]);

        answer.set(null);
        // A request without product ids is refused with ERROR_ARGUMENT.
        store.sendProductRequest(request(), listener);
        TestDevice.waitFor(() -> answer.get() != null);
        assertEquals(ResultCode.ERROR_ARGUMENT, answer.get()[0]);
    }

    @Test
    public void aProvisionedLicenceThatDoesNotVerifyIsRefused() throws Exception {
        // The tunnel needs the same SDK extra to return a binder.
        Intent bind = new Intent().putExtra(Constants.KEY_INT_SDK_VERSION, 1);
        ITunnelService tunnel = ITunnelService.Stub.asInterface(
                Robolectric.buildService(TunnelService.class, bind).create().get().onBind(bind));
        Bundle bundle = new Bundle();
        bundle.putString("PACKAGE_NAME", "com.example.chess");
        bundle.putInt("LICENSE_TYPE", 0);
        bundle.putString("USER_ID", "alice");
        bundle.putString("LICENSE_DATA", "<license><packageName>com.example.chess</packageName></license>");
        // A signature of the same form as the licence tests use, one that does not verify.
        bundle.putString("LICENSE_SIGNATURE", "302c0214" + "11".repeat(20) + "0214" + "22".repeat(20));
        AtomicReference<Integer> code = new AtomicReference<>();
        tunnel.sendLicenseProvisionRequest(bundle, new ILicenseProvisionRequestListener.Stub() {
            public void onResponse(int errorCode) {
                code.set(errorCode);
            }
        });
        TestDevice.waitFor(() -> code.get() != null);
        // Error code 1 is the refusal of the licence that does not verify.
        assertEquals(1, (int) code.get());
    }
}
