/*
 * libwisptouch.so: touch events for nl.norlavo.wisp.desktop.touch.TouchInput, from XInput 2.2
 * over a display connection of its own, and the X window of an AWT window through JAWT.
 *
 * nativeOpen runs once, before the reader thread starts; nativeSelect and nativeNext run on that
 * thread only, so the connection is never used by two threads at once. nativeWindow touches only
 * JAWT, not this connection.
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>
#include <poll.h>
#include <X11/Xlib.h>
#include <X11/extensions/XInput2.h>

static Display *display;
static int xinput;                /* the extension's opcode, which its events carry */
static XErrorHandler previous;

/* A window that went away between being found and being selected is no error worth more than
 * ignoring; errors on AWT's own connection still go to AWT's handler. */
static int quiet(Display *on, XErrorEvent *error)
{
    if (on == display) return 0;
    return previous != NULL ? previous(on, error) : 0;
}

JNIEXPORT jboolean JNICALL
Java_nl_norlavo_wisp_desktop_touch_TouchInput_nativeOpen(JNIEnv *env, jclass cls)
{
    int event, error, major = 2, minor = 2;
    if (display == NULL) display = XOpenDisplay(NULL);
    if (display == NULL) return JNI_FALSE;
    if (!XQueryExtension(display, "XInputExtension", &xinput, &event, &error)
     || XIQueryVersion(display, &major, &minor) != Success
     || major * 1000 + minor < 2002)
        return JNI_FALSE;
    previous = XSetErrorHandler(quiet);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_nl_norlavo_wisp_desktop_touch_TouchInput_nativeWindow(JNIEnv *env, jclass cls, jobject component)
{
    JAWT awt;
    awt.version = JAWT_VERSION_9;
    if (!JAWT_GetAWT(env, &awt)) return 0;

    JAWT_DrawingSurface *surface = awt.GetDrawingSurface(env, component);
    if (surface == NULL) return 0;

    jlong window = 0;
    /* Locking fails while the window has no native peer yet. */
    if ((surface->Lock(surface) & JAWT_LOCK_ERROR) == 0)
    {
        JAWT_DrawingSurfaceInfo *info = surface->GetDrawingSurfaceInfo(surface);
        if (info != NULL)
        {
            window = (jlong) ((JAWT_X11DrawingSurfaceInfo *) info->platformInfo)->drawable;
            surface->FreeDrawingSurfaceInfo(info);
        }
        surface->Unlock(surface);
    }
    awt.FreeDrawingSurface(surface);
    return window;
}

/* The window, then the windows inside it depth first, as many as there is room for. */
static int collect(Window window, jlong *ids, int have, int room)
{
    if (have >= room) return have;
    ids[have++] = (jlong) window;

    Window root, parent, *children = NULL;
    unsigned int n = 0;
    if (XQueryTree(display, window, &root, &parent, &children, &n))
    {
        for (unsigned int i = 0; i < n; i++) have = collect(children[i], ids, have, room);
        if (children != NULL) XFree(children);
    }
    return have;
}

JNIEXPORT jint JNICALL
Java_nl_norlavo_wisp_desktop_touch_TouchInput_nativeSelect(JNIEnv *env, jclass cls, jlong window,
                                                           jlongArray found)
{
    const jsize room = (*env)->GetArrayLength(env, found);
    jlong *ids = (*env)->GetLongArrayElements(env, found, NULL);
    if (ids == NULL) return 0;
    const int have = collect((Window) window, ids, 0, room);

    /* The three touch events are only ever selected together. */
    unsigned char bits[XIMaskLen(XI_LASTEVENT)] = { 0 };
    XIEventMask mask = { XIAllMasterDevices, sizeof bits, bits };
    XISetMask(bits, XI_TouchBegin);
    XISetMask(bits, XI_TouchUpdate);
    XISetMask(bits, XI_TouchEnd);
    for (int i = 0; i < have; i++) XISelectEvents(display, (Window) ids[i], &mask, 1);
    /* Any error comes back now, to quiet, rather than in the middle of a later read. */
    XSync(display, False);

    (*env)->ReleaseLongArrayElements(env, found, ids, 0);
    return have;
}

JNIEXPORT jboolean JNICALL
Java_nl_norlavo_wisp_desktop_touch_TouchInput_nativeNext(JNIEnv *env, jclass cls, jlongArray into,
                                                         jint pollMs)
{
    for (;;)
    {
        /* Nothing queued: wait once on the connection, then answer with whatever came. */
        if (XPending(display) == 0)
        {
            struct pollfd wait = { ConnectionNumber(display), POLLIN, 0 };
            if (poll(&wait, 1, pollMs) <= 0 || XPending(display) == 0) return JNI_FALSE;
        }

        XEvent event;
        XNextEvent(display, &event);
        XGenericEventCookie *cookie = &event.xcookie;
        if (cookie->type != GenericEvent || cookie->extension != xinput || !XGetEventData(display, cookie))
            continue;

        jlong kind = cookie->evtype == XI_TouchBegin ? 0 : cookie->evtype == XI_TouchUpdate ? 1
                   : cookie->evtype == XI_TouchEnd ? 2 : -1;
        if (kind >= 0)
        {
            const XIDeviceEvent *touch = cookie->data;
            const jlong values[5] = { kind, (jlong) touch->event, (jlong) touch->root_x,
                                      (jlong) touch->root_y, (jlong) touch->detail };
            (*env)->SetLongArrayRegion(env, into, 0, 5, values);
        }
        XFreeEventData(display, cookie);
        if (kind >= 0) return JNI_TRUE;
    }
}
