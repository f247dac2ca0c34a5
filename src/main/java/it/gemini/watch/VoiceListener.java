package it.gemini.watch;

// Dettatura nei campi di testo: riceve l'audio registrato o l'errore e li passa al thread dell'interfaccia.
    public class VoiceListener implements VoiceRecorder.RecordListener {
        public final CalendarioActivity activity; public final String target;
        public VoiceListener(CalendarioActivity activity, String target) { this.activity = activity; this.target = target; }
        @Override
        public void onLevel(float rms, boolean over, long estimated, long recorded, boolean vad) {}
        @Override
        public void onFinished(byte[] pcm, boolean usable) { CalendarioActivity.getHandler(activity).post(new VoiceAudioHandler(this, pcm, usable)); }
        @Override
        public void onError(String error) { CalendarioActivity.getHandler(activity).post(new VoiceErrorHandler(this, error)); }
    }
