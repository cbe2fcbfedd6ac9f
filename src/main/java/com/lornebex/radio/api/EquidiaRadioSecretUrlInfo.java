/*
 * Gson fills these public fields from JSON by name: content describes the channel and program,
 * launchData carries a type and URL, and extraParams a requiresAuthent flag.
 */
package com.lornebex.radio.api;

public class EquidiaRadioSecretUrlInfo {

    public String id;
    public String type;
    public Content content;

    public class Content {
        public String contentID;
        public String channelInfo;
        public String programInfo;
        public boolean onDemand;
        public ExtraParams extraParams;
        public LaunchData launchData;

        public class ExtraParams {
            public boolean requiresAuthent;
        }

        public class LaunchData {
            public String type;
            public String url;
        }
    }

}
