package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial
