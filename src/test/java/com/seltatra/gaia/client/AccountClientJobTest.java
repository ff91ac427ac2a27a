package com.seltatra.gaia.client;

import static org.junit.Assert.*;

import android.accounts.Account;

import com.seltatra.gaia.client.proxy.AccountManagerClient;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountClientJobTest {
    /** An account added through the client's "account" binder is listed back by type, and is gone once cleared. */
    @Test
    public void addListRemoveAccount() throws Exception {
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.PROVIDER_CLASS_NAME);
        AccountManagerClient client = AccountManagerClient.getInstance();
        String type = "test.type" + System.nanoTime();
        Account account = new Account("me", type);
        assertTrue(client.getProxy().addAccountExplicitly(account, "pw", null, null));
        assertFalse(client.getProxy().addAccountExplicitly(account, "pw", null, null));
        assertEquals(Arrays.asList(account), Arrays.asList(client.getAccountsByType(type, "test.pkg")));
        assertEquals(Arrays.asList(account), Arrays.asList(client.getAccountsAsUser(type, 0, "test.pkg")));
        client.getProxy().clearAccount(account);
        assertEquals(0, client.getAccountsByType(type, "test.pkg").length);
    }
}
