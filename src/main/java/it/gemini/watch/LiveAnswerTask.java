package it.gemini.watch;

import android.view.View;
import org.json.JSONObject;

public class LiveAnswerTask implements Runnable {
        public final String answer;
        public final LiveCallbackListener listener;
        public final String question;

        public LiveAnswerTask(LiveCallbackListener liveCallbackListener, String answer, String question) { listener = liveCallbackListener; this.answer = answer; this.question = question; }
        @Override
        public void run() {
            if (listener.generation != MainActivity.getListenGeneration(listener.activity)) { return; }
            MainActivity.resetLayout(listener.activity);
            WatchAssistant.Reply activeMessage = MainActivity.getActiveMessage(listener.activity);
            MainActivity.setActiveMessage(listener.activity, null);
            boolean showNew = false;
            if (MainActivity.getStatusIndicator(listener.activity).getState() == 2 && MainActivity.getScroll(listener.activity).getVisibility() != View.VISIBLE && activeMessage == null && answer.length() > 0) {
                showNew = true;
            }
            if (showNew) {
                MainActivity.setImageBytes(listener.activity, null);
                WatchAssistant.Reply reply = new WatchAssistant.Reply();
                reply.speakAnswer = false;
                reply.question = question;
                reply.answer = answer;
                reply.imageQuery = MainActivity.getLastSpokenText(listener.activity);
                synchronized (MainActivity.getFormulaList(listener.activity)) { reply.formulas.addAll(MainActivity.getFormulaList(listener.activity)); }
                reply.imageFromSearch = MainActivity.isPaused(listener.activity);
                reply.photoSource = MainActivity.getPrompt(listener.activity);
                reply.placeCard = MainActivity.getLastResult(listener.activity);
                MainActivity.renderMessage(listener.activity, reply, false);
            } else if (activeMessage != null && ((activeMessage.actions != null && activeMessage.actions.length() > 0) || activeMessage.assistId > 0 || "messaggi".equals(activeMessage.kind) || activeMessage.forecastJson != null || activeMessage.imageQuery.length() > 0 || activeMessage.placeCard != null || !activeMessage.formulas.isEmpty())) {
                MainActivity.setImageBytes(listener.activity, null);
                activeMessage.speakAnswer = false;
                if (question.length() > 0) { activeMessage.question = question; }
                if (answer.length() > 0 && !activeMessage.kind.startsWith("whatsapp") && !"messaggi".equals(activeMessage.kind)) { activeMessage.answer = answer; }
                MainActivity.renderMessage(listener.activity, activeMessage, false);
            } else if (!(activeMessage != null || !WatchAssistant.matchesWeatherQuestion(question) || MainActivity.getApi(listener.activity) == null || MainActivity.getApi(listener.activity).forecastWithPlace() == null)) {
                MainActivity.setImageBytes(listener.activity, null);
                WatchAssistant.Reply reply = new WatchAssistant.Reply();
                reply.speakAnswer = false;
                reply.question = question;
                reply.answer = answer;
                reply.forecastJson = MainActivity.getApi(listener.activity).forecastWithPlace();
                MainActivity.renderMessage(listener.activity, reply, false);
            }
            WatchAssistant.Reply currentAnswer = MainActivity.getCurrentAnswer(listener.activity);
            JSONObject chatJson = MainActivity.getChatJson(listener.activity);
            // Reattach the earlier score card when the answer names both teams
            if (currentAnswer != null && currentAnswer.placeCard == null && MainActivity.getLastResult(listener.activity) == null && chatJson != null && answer.length() > 0 && System.currentTimeMillis() - MainActivity.getElapsed(listener.activity) < 900000 && MainActivity.getScroll(listener.activity).getVisibility() == View.VISIBLE && MainActivity.matchesText(answer, chatJson.optString("casa")) && MainActivity.matchesText(answer, chatJson.optString("ospite"))) {
                currentAnswer.placeCard = chatJson;
                MainActivity.onMessageReady(listener.activity, currentAnswer);
                MainActivity.getDebugLog(listener.activity).appendDiag("Scheda del risultato di prima rimessa (Live ha risposto senza cercare)");
            }
            if ((MainActivity.isLoading(listener.activity) || MainActivity.isMuted(listener.activity)) && answer.trim().length() > 0) {
                MainActivity.setChatTitle(listener.activity, (question.length() > 0 ? question : "") + "\u0000" + answer);
                MainActivity.getMainHandler(listener.activity).removeCallbacks(MainActivity.getDismissTask(listener.activity));
                MainActivity.getMainHandler(listener.activity).postDelayed(MainActivity.getDismissTask(listener.activity), 1500);
            }
            MainActivity.getMainHandler(listener.activity).postDelayed(new ResetLiveStateTask(this), 4000);
        }
    }
