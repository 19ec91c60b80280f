/*
 * Consent state that saves non-default decisions to local storage and passes each change to
 * registered listeners. setConsent delegates to ConsentState, then writes the jurisdiction and
 * consent type under the keys that the server senders read back when the live type is UNKNOWN. It
 * then notifies listeners such as CcpaConsent.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.privacysettings.audience.AudienceModeState;

import java.util.ArrayList;
import java.util.Iterator;

public final class CachedConsentState extends ConsentState {
   public final ArrayList listeners;
   public final TTPLocalStorage storage;
   public final AudienceModeState audienceState;
   /**
    * Starts false, so listeners hear nothing until some caller switches it on.
    */
   public boolean notificationsEnabled = false;

   public CachedConsentState(TTPLocalStorage storage, AudienceModeState audienceState) {
      this.storage = storage;
      this.audienceState = audienceState;
      this.listeners = new ArrayList();
   }

   @Override
   public final void setConsent(ConsentType newConsentType, JurisdictionType newJurisdictionType, ConsentSource source) {
      Log.d("TTPCachedListenableConsentState", "setConsent:: ");
      super.setConsent(newConsentType, newJurisdictionType, source);
      // The checks read the fields after super.setConsent has run, not the arguments; implicit
      // defaults, NONE jurisdiction and UNKNOWN consent are not cached.
      if (source != ConsentSource.DefaultImplicit && this.jurisdictionType != JurisdictionType.NONE && this.consentType != ConsentType.UNKNOWN) {
         this.storage.setString("cachedJurisdiction", this.jurisdictionType.toString());
         this.storage.setString("psdkLocalConsentMode", this.consentType.toString());
      }

      Log.d("TTPCachedListenableConsentState", "notifyConsentChanged:: ");
      if (this.notificationsEnabled && this.consentType != ConsentType.UNKNOWN) {
         // ArrayList iteration is fail-fast, so a listener must not add or remove entries in this
         // list during its callback.
         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ConsentStateListener listener = (ConsentStateListener)iterator.next();
            listener.onConsentStateChanged(source);
         }
      }

   }

}
