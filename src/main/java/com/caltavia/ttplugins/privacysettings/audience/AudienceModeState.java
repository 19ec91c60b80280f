/*
 * Works out the audience mode from a configured mode and the user's age, both read once at
 * construction. The age comes from stored "ttpAge", or is derived from a stored birth year, with
 * -1 meaning unknown. resolveMode keeps a fixed CHILDREN or NON_CHILDREN mode and otherwise maps
 * the age to one of three mixed modes; isChildAudience builds on that result.
 */
package com.caltavia.ttplugins.privacysettings.audience;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;

public final class AudienceModeState {
   public final ArrayList listeners = new ArrayList();
   public final Analytics analytics;
   public final String modeName;
   public final AudienceMode mode;
   public final TTPLocalStorage localStorage;
   public int age;

   public AudienceModeState(TTPServiceManager.ServiceMap serviceMap, JSONObject configJson) {
      this.analytics = serviceMap.getService(Analytics.class);
      this.localStorage = serviceMap.getService(TTPLocalStorage.class);
      // -1 is the unknown value for both stored keys and for age itself.
      this.age = (int)this.localStorage.getLong("ttpAge", -1L);
      if (this.age == -1) {
         int birthYear = (int)this.localStorage.getLong("userBirthYear", -1L);
         if (birthYear != -1) {
            // Age is the current year minus the birth year minus one, floored at 0: a birth year
            // ten years back gives 9.
            this.age = birthYear != -1 ? Math.max((new DateTime()).getYear() - birthYear - 1, 0) : -1;
         }
      }

      // A missing key falls back to the CHILDREN name.
      this.modeName = configJson.optString("audienceModeBuildOnly", AudienceMode.CHILDREN.toString());
      this.mode = AudienceMode.fromString(this.modeName);
   }

   public final AudienceMode resolveMode() {
      AudienceMode res = this.mode;
      // Only the non-fixed modes depend on age; for example, age 15 gives MIXED_CHILDREN and age
      // 16 gives MIXED_NON_CHILDREN.
      if (res != AudienceMode.NON_CHILDREN && res != AudienceMode.CHILDREN) {
         if (this.age == -1) {
            res = AudienceMode.MIXED_UNKNOWN;
         } else if (this.age >= 16) {
            res = AudienceMode.MIXED_NON_CHILDREN;
         } else {
            res = AudienceMode.MIXED_CHILDREN;
         }
      }

      return res;
   }

   public final boolean isChildAudience() {
      AudienceMode mode = this.resolveMode();
      return mode == AudienceMode.CHILDREN || mode == AudienceMode.MIXED_CHILDREN;
   }
}
