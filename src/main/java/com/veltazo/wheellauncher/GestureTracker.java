/*
 * Turns a recorded touch path into a gesture code. Callers feed coordinates through addPoint, and
 * resolveGesture walks the path once, appending direction codes to the shared static left and
 * right sequences. It then maps their first one or two entries, together with the stick side from
 * WheelData, to a code from 1 to 10, or to 0 when nothing matches. All state is static and
 * resolveGesture appends without clearing, so reset must run between gestures or old directions
 * and points carry over.
 */
package com.veltazo.wheellauncher;

import android.content.Context;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.List;

public class GestureTracker {

    /**
     * Always starts with a (0,0) point, added by addPoint on an empty list or by reset, and
     * resolveGesture uses that first point as both starting anchors.
     */
    private static List<Point> points = new ArrayList<>();
    public static List<Integer> leftSequence = new ArrayList<>();
    public static List<Integer> rightSequence = new ArrayList<>();

    public static class Point {
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The left tracker needs more than this many pixels between its anchor and a point before a
     * direction counts; the right tracker uses the caller's minDistRight instead.
     */
    public static int minDistance = 100;
    /**
     * Angle in degrees at the last left-sequence append; MAX_VALUE means unset and is only read
     * once the list is non-empty.
     */
    public static int lastAngle = Integer.MAX_VALUE;
    public static int currentAngle = Integer.MAX_VALUE;

    public static void addPoint(int x,int y)
    {
        if (points.size() == 0) points.add(new Point(0,0));

        Point lastPoint = points.get(points.size() - 1);
        // Consecutive duplicate coordinates are dropped, so a finger held still adds nothing.
        if (lastPoint.x != x || lastPoint.y != y) points.add(new Point(x,y));
    }

    /**
     * Maps an angle in [0, 360) to a side code: 50 to 130 gives 0 (up), 130 to 230 gives 2 (left),
     * 230 to 300 gives 1 (down), and under 50 or 300 and over gives 3 (right). Every call also
     * records the angle in currentAngle, which resolveGesture reads right after.
     */
    public static int sideOf(double angle)
    {
        if (inRange(angle, 50, 130)) {
            currentAngle = (int)angle;
            return 0;
        }

        if (inRange(angle, 0, 50) || inRange(angle, 300, 360)) {
            currentAngle = (int)angle;
            return 3;
        }

        if (inRange(angle, 230, 300)) {
            currentAngle = (int)angle;
            return 1;
        }

        currentAngle = (int)angle;
        return 2;
    }

    private static boolean inRange(double angle, float init, float end) {
        return (angle >= init) && (angle < end);
    }

    private static double angleBetween(float x1, float y1, float x2, float y2)
    {
        // atan2 uses y1 - y2 because screen y grows downward, so 90 means up; adding pi, then 180
        // degrees, and taking modulo 360 folds the result into [0, 360). Example: (100,100) to
        // (100,0) gives atan2(100, 0) = pi/2, which becomes 270 + 180 = 450 and then 90, so sideOf
        // returns 0.
        return ((Math.atan2(y1 - y2, x2 - x1) + Math.PI) * 180 / Math.PI + 180) % 360;
    }

    private static int sideIfFar(float x1, float y1, float x2, float y2, int minDist)
    {
        // A distance equal to minDist still returns -1, and then currentAngle is left unchanged.
        if (distance(x1, y1, x2, y2) > minDist) {
            return sideOf(angleBetween(x1, y1, x2, y2));
        }
        return -1;
    }

    private static double distance(float x1, float y1, float x2, float y2)
    {
        return Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
    }

    public static int resolveGesture(Context c,int minDistRight) {
        if (points.size() > 2) {
            Point leftStart = new Point(points.get(0).x, points.get(0).y);
            Point rightStart = new Point(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                // A left direction is appended only when it differs from the last one and, after
                // the first, only when its angle differs by more than 60 degrees from the angle at
                // the last append. The difference is taken without wrapping, so 350 against 10
                // counts as 340.
                int side = sideIfFar(leftStart.x, leftStart.y, points.get(i).x, points.get(i).y, minDistance);
                if (side == 2) {
                    if (leftSequence.size() == 0 || leftSequence.get(leftSequence.size() - 1) != 2) {
                        if (leftSequence.size() == 0) {
                            leftSequence.add(2);
                            lastAngle = currentAngle;
                        } else if (Math.abs(lastAngle - currentAngle) > 60) {
                            leftSequence.add(2);
                            lastAngle = currentAngle;
                        }
                    }
                    // The left anchor moves to every far point even when nothing is appended, so
                    // each step is measured from the last far point.
                    leftStart.x = points.get(i).x;
                    leftStart.y = points.get(i).y;
                } else if (side == 3) {
                    if (leftSequence.size() == 0 || leftSequence.get(leftSequence.size() - 1) != 3) {
                        if (leftSequence.size() == 0) {
                            leftSequence.add(3);
                            lastAngle = currentAngle;
                        } else if (Math.abs(lastAngle - currentAngle) > 60) {
                            leftSequence.add(3);
                            lastAngle = currentAngle;
                        }
                    }
                    leftStart.x = points.get(i).x;
                    leftStart.y = points.get(i).y;
                } else if (side == 0) {
                    if (leftSequence.size() == 0 || leftSequence.get(leftSequence.size() - 1) != 0) {
                        if (leftSequence.size() == 0) {
                            leftSequence.add(0);
                            lastAngle = currentAngle;
                        } else if (Math.abs(lastAngle - currentAngle) > 60) {
                            leftSequence.add(0);
                            lastAngle = currentAngle;
                        }
                    }
                    leftStart.x = points.get(i).x;
                    leftStart.y = points.get(i).y;
                } else if (side == 1) {
                    if (leftSequence.size() == 0 || leftSequence.get(leftSequence.size() - 1) != 1) {
                        if (leftSequence.size() == 0) {
                            leftSequence.add(1);
                            lastAngle = currentAngle;
                        } else if (Math.abs(lastAngle - currentAngle) > 60) {
                            leftSequence.add(1);
                            lastAngle = currentAngle;
                        }
                    }
                    leftStart.x = points.get(i).x;
                    leftStart.y = points.get(i).y;
                }

                //Right Gesture Determination
                side = sideIfFar(rightStart.x, rightStart.y, points.get(i).x, points.get(i).y, minDistRight);
                if (side == 2) {
                    if (rightSequence.size() == 0 || rightSequence.get(rightSequence.size() - 1) != 2) {
                        rightSequence.add(2);
                        rightStart.x = points.get(i).x;
                        rightStart.y = points.get(i).y;
                    }
                } else if (side == 3) {
                    if (rightSequence.size() == 0 || rightSequence.get(rightSequence.size() - 1) != 3) {
                        rightSequence.add(3);
                        rightStart.x = points.get(i).x;
                        rightStart.y = points.get(i).y;
                    }
                }

            }
        }

        // "Inward" below means moving left when stickSide is STICK_RIGHT, or moving right when it
        // is STICK_LEFT.
        int stickLeft = WheelData.getInstance(c).STICK_LEFT;
        int stickRight = WheelData.getInstance(c).STICK_RIGHT;
        int stickSide = WheelData.getInstance(c).stickSide;

        //Left Gesture Analyzer
        if (leftSequence.size() == 1) {
            if (leftSequence.get(0) == 0) {
                return 1;
            } else if (leftSequence.get(0) == 1) {
                return 4;
            } else if (leftSequence.get(0) == 2 && stickSide == stickRight) {
                return 7;
            } else if (leftSequence.get(0) == 3 && stickSide == stickLeft) {
                return 7;
            }
        }
        else if(leftSequence.size() >= 2) {
            if (leftSequence.get(0) == 0 && leftSequence.get(1) == 1) {
                return 2;
            } else if (leftSequence.get(0) == 0 && ((leftSequence.get(1) == 3 && stickSide == stickLeft) || leftSequence.get(1) == 2 && stickSide == stickRight)) {
                return 3;
            } else if (leftSequence.get(0) == 1 && leftSequence.get(1) == 0) {
                return 5;
            } else if (leftSequence.get(0) == 1 && ((leftSequence.get(1) == 3 && stickSide == stickLeft) || leftSequence.get(1) == 2 && stickSide == stickRight)) {
                return 6;
            } else if (((leftSequence.get(0) == 3 && stickSide == stickLeft) || leftSequence.get(0) == 2 && stickSide == stickRight) && leftSequence.get(1) == 1) {
                return 9;
            } else if (((leftSequence.get(0) == 3 && stickSide == stickLeft) || leftSequence.get(0) == 2 && stickSide == stickRight) && leftSequence.get(1) == 0) {
                return 8;
            }
        }

        //Right Gesture Analyzer
        if(rightSequence.size()==1) {
            if (rightSequence.get(0) == 2 && stickSide == stickLeft) {
                return 10;
            } else if (rightSequence.get(0) == 3 && stickSide == stickRight) {
                return 10;
            }
        }
        else if(rightSequence.size()>=2)
        {
            if (rightSequence.get(0) == 2 && rightSequence.get(1) == 3 && stickSide == stickRight) {
                return 10;
            } else if (rightSequence.get(0) == 3 && rightSequence.get(1) == 2  && stickSide == stickLeft) {
                return 10;
            }
        }
        return 0;
    }

    public static void reset()
    {
        // Restores the unset angle markers and re-seeds the (0,0) starting point that addPoint
        // would otherwise add.
        currentAngle = Integer.MAX_VALUE;
        lastAngle = Integer.MAX_VALUE;
        leftSequence.clear();
        rightSequence.clear();
        points.clear();
        points.add(new Point(0,0));
    }
}
