/*
 * Gives out the application's icons, with status icons read from /status/ in the jar and the
 * others from its root, using one getter and one field per image. A failed read leaves the field
 * null, so the getter returns null and the next call reads again. The getters share the instance's
 * lock, so a load in one getter blocks all the others until it ends.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Lazily loads status and menu icons from the jar and caches each one after its first successful
 * load. The getters are synchronized, so that threads asking at once get the same image.
 */
public final class IconSet {
    public final synchronized Image getChat() {
        if (chat == null) {
            try {
                // Image.createImage(String) reads a resource from the jar; an IOException, for
                // example for a missing resource, leaves chat null.
                chat = Image.createImage("/status/chat.png");
            } catch (IOException e) {
            }
        }
        return chat;
    }

    public final synchronized Image getArrowOut() {
        if (arrowOut == null) {
            try {
                arrowOut = Image.createImage("/status/arrow_out.png");
            } catch (IOException e) {
            }
        }
        return arrowOut;
    }

    public final synchronized Image getArrowIn() {
        if (arrowIn == null) {
            try {
                arrowIn = Image.createImage("/status/arrow_in.png");
            } catch (IOException e) {
            }
        }
        return arrowIn;
    }

    public final synchronized Image getNa() {
        if (na == null) {
            try {
                na = Image.createImage("/status/na.png");
            } catch (IOException e) {
            }
        }
        return na;
    }

    public final synchronized Image getAway() {
        if (away == null) {
            try {
                away = Image.createImage("/status/away.png");
            } catch (IOException e) {
            }
        }
        return away;
    }

    public final synchronized Image getDnd() {
        if (dnd == null) {
            try {
                dnd = Image.createImage("/status/dnd.png");
            } catch (IOException e) {
            }
        }
        return dnd;
    }

    public final synchronized Image getNewMessage() {
        if (newMessage == null) {
            try {
                newMessage = Image.createImage("/status/new_message.png");
            } catch (IOException e) {
            }
        }
        return newMessage;
    }

    public final synchronized Image getOnline() {
        if (online == null) {
            try {
                online = Image.createImage("/status/online.png");
            } catch (IOException e) {
            }
        }
        return online;
    }

    public final synchronized Image getOffline() {
        if (offline == null) {
            try {
                offline = Image.createImage("/status/offline.png");
            } catch (IOException e) {
            }
        }
        return offline;
    }

    /**
     * Unlike the icons above, this one and the ones below are read from the jar root.
     */
    public final synchronized Image getError() {
        if (error == null) {
            try {
                error = Image.createImage("/error.png");
            } catch (IOException e) {
            }
        }
        return error;
    }

    public final synchronized Image getProfile() {
        if (profile == null) {
            try {
                profile = Image.createImage("/profile.png");
            } catch (IOException e) {
            }
        }
        return profile;
    }

    /**
     * These user icons are separate files from the status icons online.png and offline.png.
     */
    public final synchronized Image getUserOnline() {
        if (userOnline == null) {
            try {
                userOnline = Image.createImage("/user_online.png");
            } catch (IOException e) {
            }
        }
        return userOnline;
    }

    public final synchronized Image getUserOffline() {
        if (userOffline == null) {
            try {
                userOffline = Image.createImage("/user_offline.png");
            } catch (IOException e) {
            }
        }
        return userOffline;
    }

    public final synchronized Image getSms() {
        if (sms == null) {
            try {
                sms = Image.createImage("/sms.png");
            } catch (IOException e) {
            }
        }
        return sms;
    }

    public final synchronized Image getMessage() {
        if (message == null) {
            try {
                message = Image.createImage("/message.png");
            } catch (IOException e) {
            }
        }
        return message;
    }

    public final synchronized Image getInvoice() {
        if (invoice == null) {
            try {
                invoice = Image.createImage("/invoice.png");
            } catch (IOException e) {
            }
        }
        return invoice;
    }

    public final synchronized Image getPaypal() {
        if (paypal == null) {
            try {
                paypal = Image.createImage("/paypal.png");
            } catch (IOException e) {
            }
        }
        return paypal;
    }

    public final synchronized Image getUsers() {
        if (users == null) {
            try {
                users = Image.createImage("/users.png");
            } catch (IOException e) {
            }
        }
        return users;
    }

    public final synchronized Image getCall() {
        if (call == null) {
            try {
                call = Image.createImage("/call.png");
            } catch (IOException e) {
            }
        }
        return call;
    }

    public final synchronized Image getProviders() {
        if (providers == null) {
            try {
                providers = Image.createImage("/providers.png");
            } catch (IOException e) {
            }
        }
        return providers;
    }

    public final synchronized Image getW1() {
        if (w1 == null) {
            try {
                w1 = Image.createImage("/w1.png");
            } catch (IOException e) {
            }
        }
        return w1;
    }

    /**
     * Each field is null until its getter loads it and is never cleared afterwards, so a loaded
     * image stays for the life of this object.
     */
    private Image invoice;
    private Image paypal;
    private Image users;
    private Image call;
    private Image providers;
    private Image profile;
    private Image userOnline;
    private Image userOffline;
    private Image sms;
    private Image error;
    private Image message;
    private Image w1;
    private Image online;
    private Image offline;
    private Image newMessage;
    private Image dnd;
    private Image away;
    private Image na;
    private Image chat;
    private Image arrowIn;
    private Image arrowOut;
}
