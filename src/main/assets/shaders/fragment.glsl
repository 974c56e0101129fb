#version 300 es
precision mediump float;

uniform bool hasTexture;
uniform bool isWireframe;
uniform bool isSelected;
uniform bool isSolid;
uniform vec4 solidColor;
uniform sampler2D textureSampler;

in vec4 vColor;
in vec2 vTextureCoord;
in vec3 vBarycentric;
in float vLight;

out vec4 fragColor;

void main() {
    vec4 base = isSolid ? solidColor : (hasTexture ? texture(textureSampler, vTextureCoord) : vColor);
    if (isWireframe && min(min(vBarycentric.x, vBarycentric.y), vBarycentric.z) > 0.02) {
        discard;
    }
    if (isSelected) {
        base = mix(base, vec4(1.0, 0.8, 0.0, 1.0), 0.5);
    }
    fragColor = vec4(base.rgb * vLight, base.a);
}
