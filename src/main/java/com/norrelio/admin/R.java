package com.norrelio.admin;

public final class R {
    
    private R() {}
    
    public static final class xml {
        private xml () {}
        
        public static final int device_admin = 0x7f0c0001;
    }
    
};
