/**
 * Holds one road slice: its curve, height, width and type plus a roadside object, which
 * loadSegment fills from the OutRun road_data, obj_addr and etc_data tables; this class never sets
 * depth, slopeOffset, screenY or screenX.
 */
public class RoadSegment {

    int height, curve, width, type;
    int objectIndex, objectOffset;
    int depth, slopeOffset, screenY, screenX;

    /**
     * Copies the geometry and object fields only; depth, slopeOffset and the screen positions keep
     * their old values.
     */
    final void copyFrom(RoadSegment o) {
        height = o.height;
        curve = o.curve;
        width = o.width;
        type = o.type;
        objectIndex = o.objectIndex;
        objectOffset = o.objectOffset;
    }

    // blends three consecutive road_data control points (16 steps between points)
    final void loadSegment(int addr, int index, boolean mirror) {
        int p = addr + index / 16 * 4;
        int t = index % 16;
        int u = 16 - t;
        int mid = 4 * u * t;
        int sqU = u * u;
        int sqT = t * t;
        // The three weights always sum to 2*(u+t)^2 = 512, hence the /512; at t=0 they are 256,
        // 256 and 0, averaging the first two points.
        int wSum = mid + (sqU + sqT);
        curve = (sqU * OutRun.road_data[p] + wSum * OutRun.road_data[p + 4] + sqT * OutRun.road_data[p + 8]) / 512;
        p++;
        height = (sqU * OutRun.road_data[p] + wSum * OutRun.road_data[p + 4] + sqT * OutRun.road_data[p + 8]) / 512;
        p++;
        width = (sqU * OutRun.road_data[p] + wSum * OutRun.road_data[p + 4] + sqT * OutRun.road_data[p + 8]) * 5 / 128;
        p++;
        int code;
        type = 0;
        // A code below -10 stands for the positive object code with type 1.
        if ((code = OutRun.road_data[p + 4]) < -10) {
            code = -code;
            type = 1;
        }
        if (code >= 0) {
            int objAddr;
            // etc_data[objAddr] holds the pair count, and index cycles through the (objectIndex,
            // offset) pairs that follow it.
            int pos = (objAddr = OutRun.obj_addr[code]) + (index % OutRun.etc_data[objAddr] * 2 + 1);
            objectIndex = OutRun.etc_data[pos++];
            if ((objectOffset = OutRun.etc_data[pos] * 5) != 0) {
                objectOffset += objectOffset >= 0 ? width : -width;
            }
        } else {
            objectIndex = -1;
            switch (code) {
                case -6:
                    type = index % 16 > 10 ? 3 : 0;
                    return;
                case -5:
                case -4:
                    type = index % 16 == 4 ? 2 : code + 5;
                    return;
                case -3:
                    type = 1;
                    curve = mirror ? 8 : -8;
                    return;
                case -2:
                    type = 1;
                    return;
            }
        }
    }

}
