/*
 * Stand-in for the Urban Airship push library (class AirshipConfigOptions and its Builder),
 * written for this project from the app's callers only (DPAMobileApplication). It is no real
 * push service: the options are only kept by UAirship.takeOff, nothing reads them.
 *
 * Every Builder setter the app calls keeps its value and returns the Builder for chaining;
 * build() copies the values into immutable options.
 */
package com.urbanairship;

public class AirshipConfigOptions {

    private final boolean inProduction;
    private final String[] allowedTransports;
    private final String gcmSender;
    private final String developmentAppKey;
    private final String developmentAppSecret;
    private final String productionAppKey;
    private final String productionAppSecret;
    private final boolean analyticsEnabled;

    private AirshipConfigOptions(Builder builder) {
        this.inProduction = builder.inProduction;
        this.allowedTransports = builder.allowedTransports == null ? null : builder.allowedTransports.clone();
        this.gcmSender = builder.gcmSender;
        this.developmentAppKey = builder.developmentAppKey;
        this.developmentAppSecret = builder.developmentAppSecret;
        this.productionAppKey = builder.productionAppKey;
        this.productionAppSecret = builder.productionAppSecret;
        this.analyticsEnabled = builder.analyticsEnabled;
    }

    public static class Builder {

        private boolean inProduction;
        private String[] allowedTransports;
        private String gcmSender;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean analyticsEnabled = true;

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setAllowedTransports(String[] allowedTransports) {
            this.allowedTransports = allowedTransports == null ? null : allowedTransports.clone();
            return this;
        }

        public Builder setGcmSender(String gcmSender) {
            this.gcmSender = gcmSender;
            return this;
        }

        public Builder setDevelopmentAppKey(String developmentAppKey) {
            this.developmentAppKey = developmentAppKey;
            return this;
        }

        public Builder setDevelopmentAppSecret(String developmentAppSecret) {
            this.developmentAppSecret = developmentAppSecret;
            return this;
        }

        public Builder setProductionAppKey(String productionAppKey) {
            this.productionAppKey = productionAppKey;
            return this;
        }

        public Builder setProductionAppSecret(String productionAppSecret) {
            this.productionAppSecret = productionAppSecret;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
