package com.norrelio.adapi;

parcelable LicenseState;
