/*
 * Describes one curve by numeric id, name and unit of measure, as a mutable bean with plain
 * getters and setters and no validation.
 */
package ch.ralratec.lefa.classes;

public class Curve {
    private long CurveId;
    private String CurveName;
    private String CurveUnit;

    public long getCurveId() {
        return CurveId;
    }

    public void setCurveId(final long curveId) {
        CurveId = curveId;
    }

    public String getCurveName() {
        return CurveName;
    }

    public void setCurveName(final String curveName) {
        CurveName = curveName;
    }

    public String getCurveUnit() {
        return CurveUnit;
    }

    public void setCurveUnit(final String curveUnit) {
        CurveUnit = curveUnit;
    }
}
