// Stand-in for the push SDK (com.pushwoosh), which is not served in the version that this app calls.
// Its push service is a server that cannot be had here: registration always succeeds, with a device token made here.
package com.pushwoosh;

import java.util.UUID;

public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();
    private final String token = UUID.randomUUID().toString();

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications(Callback callback) {
        // Calls back before returning; the real SDK answers only after its server replies.
        callback.process(new Result(new RegisterData(token)));
    }

    public interface Callback {
        void process(Result result);
    }

    public static class Result {
        private final RegisterData data;

        Result(RegisterData data) {
            this.data = data;
        }

        public boolean isSuccess() {
            return data != null;
        }

        public RegisterData getData() {
            return data;
        }
    }

    public static class RegisterData {
        private final String token;

        RegisterData(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
