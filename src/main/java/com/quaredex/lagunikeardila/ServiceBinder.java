/*
 * Wraps a service in a Binder, so that clients bound in the same process reach the service object
 * itself.
 */
package com.quaredex.lagunikeardila;

import android.app.Service;
import android.os.Binder;

/**
 * The local binder that AudioService and AudioCacheService return from onBind. Clients in this
 * process cast getService() to the service class they bound.
 */
class ServiceBinder extends Binder {

    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    Service getService() {
        return service;
    }
}
