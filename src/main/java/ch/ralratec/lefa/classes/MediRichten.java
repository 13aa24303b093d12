package ch.ralratec.lefa.classes;

/**
 * One medication to prepare, with its patient. The patient is null when the row belongs to the
 * same patient as the row above.
 */
public class MediRichten {

    private Medication medi;
    private Patient patient;

    public Medication getMedi() {
        return medi;
    }

    public void setMedi(Medication medi) {
        this.medi = medi;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
