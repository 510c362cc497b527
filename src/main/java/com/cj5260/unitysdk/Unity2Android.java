/*
 * Bridges Unity game code to an Android ad SDK and an event tracker through public methods. Each
 * method logs its start and end, catches any exception, and returns true on success or false on
 * failure. The Unity activity is found by reflection on UnityPlayer.currentActivity and cached for
 * all later calls. The ad methods post their work to the shared main-thread handler and return at
 * once, so a true result only means the task was queued. Outcomes reach Unity later as
 * UnitySendMessage calls to the game object the caller named. The event methods split
 * comma-separated strings and forward the parts to trackEvent under derived event names.
 */
package com.cj5260.unitysdk;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.syrizo.ads.AdSdk;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.a.AdPlatformState;
import com.unity3d.player.UnityPlayer;

/**
 * Each instance keeps its own cached activity, so two bridge objects each do their own reflective
 * lookup.
 */
public class Unity2Android {

    /**
     * Cached Unity activity. It stays null until a lookup succeeds, and once set it is never
     * replaced, even if Unity's current activity changes later.
     */
    private Activity _unityActivity;

    /*************************************************
     【获取UnityActivity】
     *************************************************/
    Activity getActivity() {
        // Returns the cached activity, or null when the lookup fails. Callers pass the result
        // straight on, so a null surfaces as an exception inside their own try blocks or is handed
        // to the SDK as it is.
        Log.d("【unitysdk】", "getActivity：Start");

        // The lookup runs only while nothing is cached. A failed lookup, or a field that holds
        // null, leaves the cache null, so the next call tries again.
        if (_unityActivity == null)
            try {
                Log.d("【unitysdk】", "getActivity：init Class");
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");

                Log.d("【unitysdk】", "getActivity：get Activity");
                // currentActivity is read as a static field, so the argument to get is ignored. A
                // ClassCastException here is not caught by the handlers below and propagates to
                // the caller.
                Activity activity = (Activity) classtype.getDeclaredField("currentActivity").get(classtype);

                Log.d("【unitysdk】", "getActivity：set _unityActivity");
                _unityActivity = activity;
            } catch (ClassNotFoundException e) {
                // Each handled failure is only logged. The method then falls through and returns
                // the cache, which is still null.
                Log.d("【unitysdk】", "getActivity：ClassNotFoundException——" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.d("【unitysdk】", "getActivity：IllegalAccessException——" + e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.d("【unitysdk】", "getActivity：NoSuchFieldException——" + e.getMessage());
            }

        Log.d("【unitysdk】", "getActivity：End");
        return _unityActivity;
    }

    /*************************************************
     【最简单的Toast】
     *************************************************/
    public boolean showToast(String mess) {
        Log.d("【unitysdk】", "showToast：Start");

        // The activity may be null here. The exception is logged and the method returns false.
        try {
            Toast.makeText(getActivity(), mess, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("【unitysdk】", "showToast：Exception——" + e.getMessage());
            // The End log is skipped on this path. The false result is the only signal Unity gets.
            return false;
        }

        Log.d("【unitysdk】", "showToast：End");
        return true;
    }

    /*************************************************
     【发送Unity消息】
     *************************************************/
    public boolean showMessage(String mess) {
        try {
            Log.d("【unitysdk】", "showMessage：Start ");

            // The parameter is used as the target game object name, not as text. That object's
            // OnMessage method receives the fixed string showMessage.
            UnityPlayer.UnitySendMessage(mess, "OnMessage", "showMessage");

            Log.d("【unitysdk】", "showMessage：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showMessage：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【初始化】
     *************************************************/
    public boolean initAD(String sAppID) {
        // Runs two steps in order: it enables the SDK logger, then starts the service with the
        // given app id. If the first step fails, the method returns false and the service is never
        // started.
        try {
            Log.d("【unitysdk】", "initAD：Start");

            try {
                Log.d("【unitysdk】", "initAD：Slog Start");

                com.syrizo.ads.util.Logger.enable();

                Log.d("【unitysdk】", "initAD：Slog End");
            } catch (Exception e) {
                Log.d("【unitysdk】", "initAD：Slog Exception——" + e.getMessage());
                return false;
            }

            try {
                Log.d("【unitysdk】", "initAD：SowerService Start");

                // Needs the activity to reach the Application. When getActivity returns null, this
                // throws a NullPointerException, which the inner catch turns into false.
                com.seed.adsdk.service.SowerService.start(this.getActivity().getApplication(), sAppID);

                Log.d("【unitysdk】", "initAD：SowerService End");
            } catch (Exception e) {
                Log.d("【unitysdk】", "initAD：SowerService Exception——" + e.getMessage());
                return false;
            }

            Log.d("【unitysdk】", "initAD：End");
            // true here means both steps returned without throwing.
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "initAD：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【测试广告】
     *************************************************/
    public boolean testAD(String value) {
        try {
            Log.d("【unitysdk】", "testAD：Start ");
            // Only logs whether the caller is on the main thread. The result does not change what
            // the method does.
            Log.d("【unitysdk】", "testAD：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

            // Passes value straight to the SDK log call on the calling thread, with no switch to
            // the main handler, unlike the ad methods below.
            AdSdk.log(value);

            Log.d("【unitysdk】", "testAD：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "testAD：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【预加载】
     *************************************************/
    public boolean preloadAD(final String objectName) {
        try {
            Log.d("【unitysdk】", "preloadAD：Start ");

            // post only queues the runnable on the main looper, so this method returns true before
            // the preload starts. Exceptions thrown inside run happen later on the main thread and
            // never reach the catch below.
            MainHandler.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("【unitysdk】", "preloadAD：MainHandler Start ");
                            Log.d("【unitysdk】", "preloadAD：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

                            // getActivity is called on the main thread when the runnable runs, so
                            // the first reflective lookup may happen there. The state object's two
                            // callbacks each forward one load event to Unity.
                            AdSdk.preload(getActivity(), new AdPlatformState() {
                                @Override
                                public void onInterstitialLoaded() {
                                    try {
                                        Log.d("【unitysdk】", "preloadAD：onInterstitialLoaded");

                                        // objectName is final, so the callbacks can still use it
                                        // after preloadAD has returned. Each callback sends an
                                        // empty argument and catches its own exception, so a
                                        // failing Unity call is logged instead of propagating into
                                        // the SDK.
                                        UnityPlayer.UnitySendMessage(objectName, "OnADpreloadInterstitialLoaded", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "preloadAD：onInterstitialLoaded Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onRewardLoaded() {
                                    try {
                                        Log.d("【unitysdk】", "preloadAD：onRewardLoaded");

                                        UnityPlayer.UnitySendMessage(objectName, "OnADpreloadRewardLoaded", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "preloadAD：onRewardLoaded Exception——" + e.getMessage());
                                    }
                                }
                            });

                            Log.d("【unitysdk】", "preloadAD：MainHandler End");
                        }
                    });

            // Logged right after queuing, so it can appear before the runnable's own Start log.
            Log.d("【unitysdk】", "preloadAD：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "preloadAD：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【Banner位广告】
     *************************************************/
    public boolean showADBanner(String objectName) {
        try {
            Log.d("【unitysdk】", "showADBanner：Start ");
            Log.d("【unitysdk】", "showADBanner：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

            // Banner requests only show a fixed-text toast on the calling thread. No SDK call is
            // made and nothing is sent to objectName, yet the method still returns true.
            Toast.makeText(getActivity(), "暂不支持", Toast.LENGTH_SHORT).show();

            Log.d("【unitysdk】", "showADBanner：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showADBanner：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【Native位广告】
     *************************************************/
    public boolean showADNative(String objectName) {
        try {
            Log.d("【unitysdk】", "showADNative：Start ");
            Log.d("【unitysdk】", "showADNative：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

            // Same as the banner path: a fixed-text toast, no SDK call and no message back to
            // Unity.
            Toast.makeText(getActivity(), "暂不支持", Toast.LENGTH_SHORT).show();

            Log.d("【unitysdk】", "showADNative：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showADNative：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【欢迎位广告】
     *************************************************/
    public boolean showADWelcome(final String objectName) {
        try {
            Log.d("【unitysdk】", "showADWelcome：Start ");

            // As in preloadAD, the welcome ad is started on the main thread, and the method
            // returns true as soon as the task is queued.
            MainHandler.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("【unitysdk】", "showADWelcome：MainHandler Start ");
                            Log.d("【unitysdk】", "showADWelcome：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));



                            // When the runnable handed to AdSdk.showWelcome runs, OnADWelcomeFinish is sent to
                            // objectName with an empty argument.
                            AdSdk.showWelcome(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("【unitysdk】", "showADWelcome：onFinish");

                                        UnityPlayer.UnitySendMessage(objectName, "OnADWelcomeFinish", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADWelcome：onFinish Exception——" + e.getMessage());
                                    }
                                }
                            });




                            Log.d("【unitysdk】", "showADWelcome：MainHandler End");
                        }
                    });

            Log.d("【unitysdk】", "showADWelcome：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showADWelcome：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【奖励位广告】
     *************************************************/
    public boolean showADReward(final String objectName) {
        try {
            Log.d("【unitysdk】", "showADReward：Start ");

            // Queued on the main looper like the other ad methods, so every listener callback
            // arrives only after this method has returned true.
            MainHandler.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("【unitysdk】", "showADReward：MainHandler Start ");
                            Log.d("【unitysdk】", "showADReward：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

                            // Shows the ad at the reward placement, with null as the third
                            // argument. Every listener override first calls super and then sends
                            // one OnADReward message to objectName. Each override has its own try,
                            // so a failing send is logged instead of escaping into the SDK.
                            AdSdk.show(com.syrizo.ads.config.AdStrategyManager.rewardAppPos, getActivity(), null, new AdListener() {
                                @Override
                                public void onAdImpression() {
                                    try {
                                        // The log labels say onAdShow and onAdClick, while the
                                        // overridden methods are onAdImpression and onAdClicked.
                                        // Search the logs by these labels.
                                        Log.d("【unitysdk】", "showADReward：onAdShow");
                                        super.onAdImpression();

                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardShow", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onAdShow Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onAdFailed(String s) {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onAdFailedToLoad——" + s);
                                        super.onAdFailed(s);

                                        // The SDK's failure text is forwarded as the message
                                        // argument. The other callbacks send an empty string,
                                        // except the video-complete one.
                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardFailedToLoad", s);
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onAdFailedToLoad Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onAdLoaded() {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onAdLoaded");
                                        super.onAdLoaded();

                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardLoaded", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onAdLoaded Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onAdClosed");
                                        super.onAdClosed();

                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardClosed", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onAdClosed Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onAdClicked() {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onAdClick");
                                        super.onAdClicked();

                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardClick", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onAdClick Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onVideoStart() {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onVideoStart");
                                        super.onVideoStart();

                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardVideoStart", "");
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onVideoStart Exception——" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onVideoComplete(boolean b) {
                                    try {
                                        Log.d("【unitysdk】", "showADReward：onVideoFinish——" + b);
                                        super.onVideoComplete(b);

                                        // Concatenation turns the flag into the text true or
                                        // false, which is what the Unity side receives.
                                        UnityPlayer.UnitySendMessage(objectName, "OnADRewardVideoFinish", "" + b);
                                    } catch (Exception e) {
                                        Log.d("【unitysdk】", "showADReward：onVideoFinish Exception——" + e.getMessage());
                                    }
                                }
                            });

                            Log.d("【unitysdk】", "showADReward：MainHandler End");
                        }
                    });

            Log.d("【unitysdk】", "showADReward：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showADReward：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【按钮位广告】
     *************************************************/
    public boolean showADButton(final String objectName) {
        try {
            Log.d("【unitysdk】", "showADButton：Start ");

            MainHandler.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                        Log.d("【unitysdk】", "showADButton：MainHandler Start ");
                        Log.d("【unitysdk】", "showADButton：" + "MainLooper " + (Looper.myLooper() == Looper.getMainLooper() ? "True" : "False"));

                        // Same shape as showADReward, but it uses the button placement and the
                        // OnADButton message prefix. For example, onAdClosed sends
                        // OnADButtonClosed to objectName.
                        AdSdk.show(com.syrizo.ads.config.AdStrategyManager.buttonAppPos, getActivity(), null, new AdListener() {
                            @Override
                            public void onAdImpression() {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onAdShow");
                                    super.onAdImpression();

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonShow", "");
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onAdShow Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onAdFailed(String s) {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onAdFailedToLoad——" + s);
                                    super.onAdFailed(s);

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonFailedToLoad", s);
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onAdFailedToLoad Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onAdLoaded");
                                    super.onAdLoaded();

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonLoaded", "");
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onAdLoaded Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onAdClosed");
                                    super.onAdClosed();

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonClosed", "");
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onAdClosed Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onAdClick");
                                    super.onAdClicked();

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonClick", "");
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onAdClick Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onVideoStart() {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onVideoStart");
                                    super.onVideoStart();

                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonVideoStart", "");
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onVideoStart Exception——" + e.getMessage());
                                }
                            }

                            @Override
                            public void onVideoComplete(boolean b) {
                                try {
                                    Log.d("【unitysdk】", "showADButton：onVideoFinish——" + b);
                                    super.onVideoComplete(b);

                                    // Sends true or false as text, the same format as
                                    // OnADRewardVideoFinish.
                                    UnityPlayer.UnitySendMessage(objectName, "OnADButtonVideoFinish", "" + b);
                                } catch (Exception e) {
                                    Log.d("【unitysdk】", "showADButton：onVideoFinish Exception——" + e.getMessage());
                                }
                            }
                        });

                        Log.d("【unitysdk】", "showADButton：MainHandler End");
                        }
                    });

            Log.d("【unitysdk】", "showADButton：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "showADButton：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【开始游戏】
     *************************************************/
    public boolean startGame(String eventName) {
        try {
            Log.d("【unitysdk】", "startGame：Start ");
            Log.d("【unitysdk】", "startGame：" + eventName);

            // Records one event named after the input plus _start, with value 1; for example,
            // level1 gives level1_start = 1. The activity is looked up again here, and a null
            // result is passed to AppInitializer.getInstance as it is.
            com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName + "_start", "1");

            Log.d("【unitysdk】", "startGame：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "startGame：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【结束游戏】
     *************************************************/
    public boolean endGame(String sEventName) {
        // Expects the form name[,success[,seconds[,score]]]. A null input throws at split, and the
        // method returns false.
        try {
            Log.d("【unitysdk】", "endGame：Start");
            Log.d("【unitysdk】", "endGame：" + sEventName);

            // For example, level1,true,35,120 tracks level1, level1_end=1, level1_success=1,
            // level1_second=35 and level1_score=120, in that order. split drops trailing empty
            // fields, so level1,true,, yields only two fields, and neither seconds nor score is
            // read.
            String[] sValue = sEventName.split(",");
            String eventName = sValue[0];

            // The bare event is tracked in its own try with an empty catch, so its failure neither
            // logs nor stops the _end event below.
            try {
                com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName);
            } catch (Exception e) {
            }

            // _end is tracked as soon as the name is parsed, before any optional field is
            // examined, so a later parse error still leaves it recorded.
            com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName + "_end", "1");

            if (sValue.length > 1) {
                // parseBoolean returns true only for the word true in any letter case. The values
                // 1, yes, or a field with a leading space (such as the second field of level1,
                // true) all yield false and send no _success event.
                Boolean isSuccess = Boolean.parseBoolean(sValue[1]);

                if (sValue.length > 1 && isSuccess) {
                    com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName + "_success", "1");
                }

                if (sValue.length > 2) {
                    // parseInt throws on non-numeric text, such as 3.5 or a value padded with a
                    // space. The outer catch then returns false after _end, and possibly _success,
                    // were already sent, and the score field is never read.
                    Integer second = Integer.parseInt(sValue[2]);
                    // Zero or negative durations are parsed but not tracked; for example,
                    // level1,true,0 sends no _second event.
                    if (second != null && second > 0) {
                        com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName + "_second", "" + second);
                    }
                }

                if (sValue.length > 3) {
                    Integer score = Integer.parseInt(sValue[3]);
                    // The same rule applies to score: only values above zero produce a _score
                    // event, with the number as text.
                    if (score != null && score > 0) {
                        com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName + "_score", "" + score);
                    }
                }
            }

            Log.d("【unitysdk】", "endGame：End");
            return true;
        } catch (Exception e) {
            Log.d("【unitysdk】", "endGame：Exception——" + e.getMessage());
            return false;
        }
    }

    /*************************************************
     【行为】
     *************************************************/
    public boolean action(String sEventName) {
        try {
            Log.d("【unitysdk】", "action：Start");

            // Requires at least two fields: jump,3 tracks event jump with value 3. jump alone
            // throws ArrayIndexOutOfBoundsException, and a non-integer second field throws
            // NumberFormatException; both end in false. Fields after the second are ignored.
            String[] sValue = sEventName.split(",");
            String eventName = sValue[0];
            Integer second = Integer.parseInt(sValue[1]);

            Log.d("【unitysdk】", "action：" + eventName + "，" + second);

            // Unlike endGame, no suffix is added. The parsed integer is turned back into text, so
            // 03 is sent as 3.
            com.syrizo.ads.util.AppInitializer.getInstance(this.getActivity()).trackEvent(eventName, "" + second);

            Log.d("【unitysdk】", "action：End");
            return true;
        } catch (Exception e) {
            // Errors from this method appear in the log under the report label.
            Log.d("【unitysdk】", "report：Exception——" + e.getMessage());
            return false;
        }
    }
}
