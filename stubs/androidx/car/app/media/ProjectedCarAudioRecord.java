/*
 * Stand-in for androidx.car.app:app-projected's ProjectedCarAudioRecord, which no registry here
 * serves. CarAudioRecord.create (androidx.car.app:app) loads this class by name on a phone that
 * projects to a car, and CarAudioRecord.startRecording has already asked the host to open its
 * microphone. This class only reads the PCM that the host sends through the response's stream.
 */
package androidx.car.app.media;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;

import java.io.IOException;
import java.io.InputStream;

public class ProjectedCarAudioRecord extends CarAudioRecord {
    /** The host's microphone stream, held between start and stop; read on the caller's thread. */
    private volatile InputStream stream;

    public ProjectedCarAudioRecord(@NonNull CarContext carContext) {
        super(carContext);
    }

    @Override
    protected void startRecordingInternal(@NonNull OpenMicrophoneResponse response) {
        stream = response.getCarMicrophoneInputStream();
    }

    @Override
    protected void stopRecordingInternal() {
        InputStream active = stream;
        stream = null;
        if (active != null) {
            try {
                active.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Returns the bytes read, or -1 once the host's stream has ended or been closed. */
    @Override
    protected int readInternal(@NonNull byte[] audioBuffer, int offset, int sizeInBytes) {
        InputStream active = stream;
        if (active == null) return -1;
        try {
            return active.read(audioBuffer, offset, sizeInBytes);
        } catch (IOException closed) {
            return -1;
        }
    }
}
