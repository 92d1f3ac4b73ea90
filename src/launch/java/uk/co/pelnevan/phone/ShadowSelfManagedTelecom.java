/*
 * Plays the part of the host's Telecom that Robolectric's ShadowTelecomManager leaves out and that
 * CoreCallAdmission asks about: this app's own self-managed phone accounts, and whether Telecom
 * permits an incoming or outgoing call on one of them (it does while the account is registered and
 * self-managed, as on a device with no other call in the way). Registered with
 * @Config(shadows = ShadowSelfManagedTelecom.class) by the tests and the launcher.
 */
package uk.co.pelnevan.phone;

import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class ShadowSelfManagedTelecom extends ShadowTelecomManager {
    @Implementation(minSdk = 33)
    protected List<PhoneAccountHandle> getOwnSelfManagedPhoneAccounts() {
        List<PhoneAccountHandle> own = new ArrayList<>();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (PhoneAccountHandle handle : getSelfManagedPhoneAccounts()) {
            if (handle.getComponentName().getPackageName().equals(packageName)) own.add(handle);
        }
        return own;
    }

    @Implementation(minSdk = 26)
    protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
        return getSelfManagedPhoneAccounts().contains(handle);
    }

    @Override
    @Implementation(minSdk = 26)
    protected boolean isOutgoingCallPermitted(PhoneAccountHandle handle) {
        return getSelfManagedPhoneAccounts().contains(handle);
    }
}
